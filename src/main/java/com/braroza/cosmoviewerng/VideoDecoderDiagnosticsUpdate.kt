/*
 * State transform that replaces only the decoder diagnostics text and leaves every other field as
 * it was.
 */
package com.braroza.cosmoviewerng

class VideoDecoderDiagnosticsUpdate(private val diagnostics: String): (UiState) -> UiState {
    override fun invoke(state: UiState) = state.copy(
        decoderDiagnosticsText = diagnostics,
    )
}
