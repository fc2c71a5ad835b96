/*
 * Scans the extractor from its start and collects key-frame sample times into an insertion-ordered
 * set seeded with 0. It then seeks back to the start, and any failure yields an empty list.
 */
package com.fenriro.sdk.ve.media

object KeyFrameExtractor {

    @JvmStatic
    fun extractKeyFrames(
        sourceExtractor: FFmpegMediaExtractor,
    ): List<Long> {
        return runCatching {
            val timeUs = mutableSetOf(0L)
            with(sourceExtractor) {
                seekTo(Long.MIN_VALUE)

                while (advance()) {
                    if (isCurrentSampleKeyFrame()) {
                        val sampleTime = currentSampleTime()
                        timeUs += sampleTime
                    }
                }

                seekTo(Long.MIN_VALUE)
            }
            timeUs.toList()
        }.getOrDefault(emptyList())
    }
}
