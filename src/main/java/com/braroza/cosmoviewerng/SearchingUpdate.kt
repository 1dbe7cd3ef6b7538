/*
 * Marks search as running, sets the status to Searching and clears any error.
 */
package com.braroza.cosmoviewerng

internal object SearchingUpdate : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(isSearching = true, lastStatusText = "Searching", errorMessage = null)
}
