/*
 * State transform that marks video as not displayed and sets the status text to Stopped.
 */
package com.braroza.cosmoviewerng

object StoppedStateReducer : (UiState) -> UiState {
    override fun invoke(state: UiState) = state.copy(
        isDisplayingVideo = false,
        lastStatusText = "Stopped",
    )
}
