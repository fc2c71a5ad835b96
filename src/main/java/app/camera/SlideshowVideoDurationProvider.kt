package app.camera

/**
 * Length in milliseconds of the clip a photo becomes.
 */
interface SlideshowVideoDurationProvider {
    fun getDuration(): Long
}
