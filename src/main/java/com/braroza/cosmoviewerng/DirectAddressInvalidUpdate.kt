/*
 * Reports an unusable direct host by putting the raw input into errorMessage; all other fields
 * keep their values.
 */
package com.braroza.cosmoviewerng

internal class DirectAddressInvalidUpdate(
    private val rawValue: String
) : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(errorMessage = "Invalid device host: $rawValue")
}
