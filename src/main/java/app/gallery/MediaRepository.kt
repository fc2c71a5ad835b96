/*
 * Declares the read side of a media gallery: image and video lists, mixed items filtered by media
 * type, and albums under a named parent.
 */
package app.gallery

import app.media.MediaType
import gallery.resource.Album
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource

interface MediaRepository {
	val images: List<ImageGalleryResource>
	fun getMediaItems(mediaTypes: Collection<MediaType>): List<GalleryResource>
	fun getAlbums(parentAlbumTitle: String, mediaTypes: Collection<MediaType>): List<Album>
	val videos: List<VideoGalleryResource>
}
