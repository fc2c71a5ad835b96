/*
 * Reads gallery media from the Android MediaStore through ContentResolver queries, each sorted
 * newest first by DATE_ADDED. Each query maps its cursor rows through readImage or readVideo, and
 * readMediaItem picks between them per row from MEDIA_TYPE. Results with an empty source Uri are
 * dropped. getMediaItems keeps its last result in cachedItems together with the type set it was
 * built for, while images and videos run a fresh query on every access. getAlbums groups rows by
 * bucket name and puts a parent album for all media first.
 */
package app.gallery

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.draft2.MediaMetadataReader
import app.draft2.MediaStoreSource
import app.draft2.MediaUriValidator
import app.media.MediaType
import app.ui.ZoomLevel
import app.ui2.isNonEmptyUri
import gallery.resource.Album
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource

class MediaStoreRepository(
	private val context: Context,
	private val minVideoSourceDuration: Long,
	mediaValidationWrapper: MediaUriValidator
) : MediaStoreSource(context, minVideoSourceDuration, mediaValidationWrapper), MediaRepository {


	companion object {
		private val imageProjection =
			arrayOf(
				MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.WIDTH,
				MediaStore.MediaColumns.DATE_ADDED,
			)


		private val videoProjection = arrayOf(
			MediaStore.MediaColumns._ID,
			MediaStore.MediaColumns.DATE_ADDED,
			MediaStore.MediaColumns.DURATION,
			MediaStore.MediaColumns.MIME_TYPE,
			MediaStore.MediaColumns.HEIGHT,
			MediaStore.MediaColumns.WIDTH,
			MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
		)

		/**
		 * This projection holds every column that readImage and readVideo read, because
		 * readMediaItem hands rows of the same cursor to either reader.
		 */
		private val mediaProjection =
			arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
				MediaStore.MediaColumns.DATE_ADDED,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.TITLE,
				MediaStore.MediaColumns.HEIGHT,
				MediaStore.MediaColumns.WIDTH)

		/**
		 * These are only the columns getAlbums reads: the id and media type build the Uri, and the
		 * bucket name picks the album.
		 */
		private val albumProjection =
			arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Files.FileColumns.MEDIA_TYPE)
	}


	private fun queryMediaItems(mediaTypes: Collection<MediaType>): List<gallery.resource.GalleryResource> {
		val type = buildMediaTypeSelection(mediaTypes)
		val selection: String? = type
		val sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC"

		val cursor = context.contentResolver.query(
			filesUri, mediaProjection, selection, null, sortOrder
		)

		// The cursor may be null here. It is closed once mapping ends, even if mapping fails.
		val mediaItems = cursor.use { mapCursorToList(it, ::readMediaItem) }

		return mediaItems
	}

	private fun queryImages(): List<ImageGalleryResource> {
		val cursor = context.contentResolver.query(imageUri, imageProjection, null, null,
			"${MediaStore.MediaColumns.DATE_ADDED} DESC")

		val imageItems = cursor.use { mapCursorToList(it, ::readImage) }

		return imageItems
	}

	private fun queryVideos(): List<VideoGalleryResource> {
		val cursor = context.contentResolver.query(
			videoUri, videoProjection, buildVideoSelection(), null,
			"${MediaStore.MediaColumns.DATE_ADDED} DESC"
		)

		val videoItems = cursor.use { mapCursorToList(it, ::readVideo) }

		return videoItems
	}


	private fun readImage(cursor: Cursor): ImageGalleryResource {
		val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))

		val bucketName = cursor.getStringOrEmpty(cursor.getColumnIndex(
			MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
		val mimeType = cursor.getStringOrEmpty(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
		val width = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH))
		val height = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT))

		// The content Uri is the image base Uri with the row id appended, so id 42 ends in /42.
		val imageUri = ContentUris.withAppendedId(MediaStoreSource.imageUri, id)


		return ImageGalleryResource(
			sourceUri = imageUri,
			album = bucketName,
			width = width,
			height = height,
			mimeType = mimeType,
			validationResult = null,
		)
	}


	private fun readMediaItem(c: Cursor): gallery.resource.GalleryResource {
		val resource: gallery.resource.GalleryResource
		val mediaTypeColumnIdx = c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
		val type = c.getInt(mediaTypeColumnIdx)

		// Any media type other than image, not only video, is read as a video row.
		if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			resource = readImage(c)
		} else {
			resource = readVideo(c)
		}
		return resource
	}


	private fun readVideo(cursor: Cursor): VideoGalleryResource {
		val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
		// DURATION is read as text. An empty or non-numeric value becomes null and later 0L, so
		// such a row gets durationMs 0.
		val duration = cursor.getStringOrEmpty(
			cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
		).toLongOrNull()
		val mimeType =
			cursor.getStringOrEmpty(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
		var width = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH))
		var height = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT))

		val bucketColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
		// A null bucket name becomes an empty album name, the same as in getAlbums.
		var album = if (cursor.isNull(bucketColumn)) null else cursor.getString(bucketColumn)

		album = album ?: ""

		val videoUri = ContentUris.withAppendedId(MediaStoreSource.videoUri, id)

		// The media store may report no dimensions; read them from the video itself
		if (width == 0 || height == 0) {
			// If open returns null, the dimensions stay 0; use closes the reader after the two
			// reads.
			MediaMetadataReader.open(context, videoUri)?.use {
				width = it.width
				height = it.height
			}
		}

		// speed and containsAudio are fixed here and are not read from the row.
		return VideoGalleryResource(
			sourceUri = videoUri,
			album = album,
			width = width,
			height = height,
			mimeType = mimeType,
			durationMs = duration ?: 0L,
			speed = ZoomLevel.X1.scale,
			containsAudio = true
		)
	}


	/**
	 * Holds the result of the last getMediaItems query; it is null before the first call and after
	 * clearCache.
	 */
	private var cachedItems: List<gallery.resource.GalleryResource>? = null

	/**
	 * Holds the type set cachedItems was built for. It is compared as a set, so order and
	 * duplicates in the argument do not matter.
	 */
	private var cachedTypes: Set<MediaType>? = null


	override fun clearCache() {
		// Resetting cachedItems alone is enough, because the cache check in getMediaItems needs it
		// non-null; cachedTypes keeps its old value.
		cachedItems = null
		super.clearCache()
	}

	override fun getMediaItems(mediaTypes: Collection<MediaType>): List<gallery.resource.GalleryResource> {
		// The cache is returned only when mediaTypes matches the types it was filled for.
		// clearCache also makes the next call query again.
		val types = mediaTypes.toSet()
		if (cachedItems != null && cachedTypes == types) return cachedItems ?: emptyList()

		// Filtering happens before caching, so cache hits never hold empty Uris either.
		val cached = queryMediaItems(mediaTypes).filter {
			it.sourceUri.isNonEmptyUri
		}

		cachedItems = cached
		cachedTypes = types

		return cached
	}

	/**
	 * Not cached: each read runs a new query and filter.
	 */
	override val images get() = queryImages().filter { it.sourceUri.isNonEmptyUri }

	override val videos get() = queryVideos().filter { it.sourceUri.isNonEmptyUri }


	override fun getAlbums(
		parentAlbumTitle: String,
		mediaTypes: Collection<MediaType>
	): List<Album> {
		val selection = buildMediaTypeSelection(mediaTypes)
		val sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC"

		val cursor =
			context.contentResolver.query(filesUri, albumProjection, selection, null, sortOrder)
		// mutableMapOf keeps insertion order and rows arrive newest first. As a result, albums are
		// ordered by their newest item, and the first Uri in each list is that album's newest
		// item.
		val albums: MutableMap<String, MutableList<Uri>> = mutableMapOf()

		// A null cursor leaves the map empty, so the result is only the parent album with count 0.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
				val nameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
				val name = if (cursor.isNull(nameIdx)) null else cursor.getString(nameIdx)


				val name_ = (name ?: "")
				val type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
				val sourceUri =
					if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
						ContentUris.withAppendedId(imageUri, id)
					else ContentUris.withAppendedId(videoUri, id)

				// Rows with no bucket name collect under the empty-string key.
				albums.getOrPut(name_, { mutableListOf() }).add(sourceUri)
			}
		}
		cursor?.close()

		val albumsList = mutableListOf<Album>()
		albums.entries.forEach { album ->
			albumsList.add(Album(album.value.first(), album.key, album.value.size, false, null))
		}

		val latestMedia = getLatestMediaUri() ?: Uri.EMPTY
		// The parent album goes at index 0 with the total row count. For example, Camera with 3
		// items and Screenshots with 2 give parent 5, then Camera 3 and Screenshots 2 when Camera
		// holds the newest item. Its cover is getLatestMediaUri, or Uri.EMPTY when that is null.
		albumsList.add(
			0, Album(
				latestMedia, parentAlbumTitle, albums.values.map { it.size }.sum(),
				isParent = true, null
			)
		)

		return albumsList
	}
}
