package com.braroza.cosmoviewerng

class VideoDecoderStateUpdate(
    private val codec: String?,
    private val videoWidth: Int,
    private val videoHeight: Int,
    private val fps: Double,
    private val bitrate: Double,
    private val displaying: Boolean,
    private val waiting: Boolean,
): (UiState) -> UiState {
    /**
     * All seven video fields are replaced together; bitrate goes into bitrateBitsPerSecond and
     * waiting into shouldShowWaitingOverlay.
     */
    override fun invoke(state: UiState) = state.copy(
        codecName = codec,
        videoWidth = videoWidth,
        videoHeight = videoHeight,
        frameRate = fps,
        bitrateBitsPerSecond = bitrate,
        isDisplayingVideo = displaying,
        shouldShowWaitingOverlay = waiting,
    )
}
