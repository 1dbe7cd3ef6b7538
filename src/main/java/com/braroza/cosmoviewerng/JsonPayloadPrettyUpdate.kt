package com.braroza.cosmoviewerng

import org.json.JSONObject

internal class JsonPayloadPrettyUpdate(
    private val objectValue: JSONObject
) : (UiState) -> UiState {
    /**
     * Indents each nesting level by two spaces before storing it in lastJsonText.
     */
    override fun invoke(it: UiState): UiState = it.copy(lastJsonText = objectValue.toString(2))
}
