/*
 * Declares a maximum duration and a check of whether the given count of slideshows can fit with
 * the given video durations.
 */
package app.slideshow

interface SlideshowChecker {
    val maxDuration: Long

    fun canFitSlideshows(videoDurations: List<Long>, amountOfSlideshows: Int): Boolean
}
