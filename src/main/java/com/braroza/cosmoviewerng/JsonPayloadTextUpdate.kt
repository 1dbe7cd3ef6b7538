/*
 * Stores received JSON text unchanged in lastJsonText; every other field keeps its value.
 */
package com.braroza.cosmoviewerng

internal class JsonPayloadTextUpdate(
    private val text: String
) : (UiState) -> UiState {
    override fun invoke(it: UiState): UiState = it.copy(lastJsonText = text)
}
