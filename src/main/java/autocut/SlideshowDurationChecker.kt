/*
 * Decides whether fixed-length slides plus the given videos fit within the editor's maximum
 * duration.
 */
package autocut

import app.json.EditorConfig
import app.slideshow.SlideshowChecker

class SlideshowDurationChecker(private val editorConfig: EditorConfig) : SlideshowChecker {

    override val maxDuration: Long
        get() = editorConfig.maxDurationMs

    override fun canFitSlideshows(videoDurations: List<Long>, amountOfSlideshows: Int): Boolean {
        val slideshowDurations = amountOfSlideshows * editorConfig.slideDurationMs()
        val videoDuration = videoDurations.sum()
        // Reaching the limit exactly still fits: 3 slides of 2000 ms plus 4000 ms of video make
        // 10000 ms, which passes when the maximum is 10000.
        return editorConfig.maxDurationMs >= slideshowDurations + videoDuration
    }
}
