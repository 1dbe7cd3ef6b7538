package com.braroza.cosmoviewerng

internal class ConnectedStatusUpdate(
    private val text: String
) : (UiState) -> UiState {
    /**
     * Replaces only lastStatusText. errorMessage and connection fields keep their values.
     */
    override fun invoke(it: UiState): UiState = it.copy(lastStatusText = text)
}
