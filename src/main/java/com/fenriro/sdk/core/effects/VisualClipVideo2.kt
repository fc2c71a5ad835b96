package com.fenriro.sdk.core.effects

/**
 * Data class represents visual clip part with video source.
 *
 * @property videoSourcePath - path to video source
 * @property startPosition - start position in source video
 * @property duration - duration of source video
 */
data class VisualClipVideo2(
        val videoSourcePath: String,
        val startPosition: Float,
        val duration: Float
) {
    /**
     * Prints the name without the trailing 2, so log lines keep the VisualClipVideo label.
     */
    override fun toString(): String {
        return "VisualClipVideo(videoSourcePath=$videoSourcePath, startPosition=$startPosition, duration=$duration)"
    }
}
