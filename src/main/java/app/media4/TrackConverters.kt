/*
 * Converts editor media items into gallery resources, keeping only the matching item type for each
 * list.
 */
package app.media4

import app.media3.MediaItem
import app.media3.PictureMediaItem
import app.media3.VideoMediaItem
import app.ui.ZoomLevel
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource

/**
 * Only PictureMediaItem entries are kept; the remaining constructor arguments are fixed at zero,
 * an empty string and null.
 */
fun List<MediaItem>.toMediaTracks(): List<ImageGalleryResource> {
    return this.filterIsInstance<PictureMediaItem>().map { it ->
        ImageGalleryResource(it.sourceUri, it.albumName, 0, 0, "", null)
    }
}
/**
 * containsAudio is set to true for every clip, regardless of the source item.
 */
fun List<MediaItem>.toMediaClips(): List<VideoGalleryResource> {
    // Non-video items are dropped; each clip starts at ZoomLevel.X1.
    return this.filterIsInstance<VideoMediaItem>().map { it ->
        VideoGalleryResource(it.duration,
            ZoomLevel.X1.scale,
            it.sourceUri, it.albumName,
            0, 0, "",
            containsAudio = true)
    }
}
