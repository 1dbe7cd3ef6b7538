/*
 * Records a sendto error in errorMessage; a null exception message prints as null.
 */
package com.braroza.cosmoviewerng

internal class SendToFailedUpdate(
    private val error: Exception
) : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(errorMessage = "sendto failed: ${error.message}")
}
