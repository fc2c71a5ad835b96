/*
 * Reads images and videos from the device MediaStore and turns each row into a picture, video or
 * empty media item, validating every Uri through MediaUriValidator. Listing queries the shared
 * Files table for both kinds at once, newest first, and caches the filtered result until
 * clearCache or updateCachedResources replaces it. Video rows qualify only when their MIME type is
 * one of three supported values and their duration reaches minSourceVideoDuration. The same
 * selection builder also drives the search for the newest valid Uri.
 */
package app.draft2

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.media.MediaType
import app.media3.EmptyMediaItem
import app.media3.MediaItem
import app.media3.MediaRepository
import app.media3.PictureMediaItem
import app.media3.VideoMediaItem
import app.ui2.isNonEmptyUri

open class MediaStoreSource(
    private val context: Context,
    private val minSourceVideoDuration: Long,
    private val mediaValidationWrapper: MediaUriValidator,
) : ResourceCache, LatestMediaUriSource, MediaRepository {

    companion object {
        private val videoMimeTypes = setOf(
            "video/mp4",
            "video/avc",
            "video/quicktime"
        )

        /**
         * Querying the generic Files table lets a single cursor return both images and videos.
         */
        val filesUri: Uri = MediaStore.Files.getContentUri("external")

        val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val imageUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        private val videoColumns = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION
        )
        
        private val imageColumns = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
        )

        private val idAndDateColumns = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_ADDED
        )
    }

    /**
     * Null means not loaded yet; an empty list is a valid cached value and is not reloaded.
     */
    private var cachedResources: List<MediaItem>? = null

    override fun clearCache() {
        cachedResources = null
    }

    override fun getItem(uri: Uri): MediaItem {
        // Non-content Uris throw IllegalArgumentException here instead of reaching the resolver.
        require(uri.scheme == "content") {
            "Wrong uri scheme passed to convert into SimpleGalleryResource"
        }
        // Query the content provider to get information about the content at this URI
        val mimeType = context.contentResolver.getType(uri) ?: ""
        val mediaType = app.effects2.MediaType.fromMimeType(mimeType)

        // Only pictures and videos are queried; any other type returns an empty item without
        // touching the provider.
        val columns = when (mediaType) {
            app.effects2.MediaType.PICTURE -> imageColumns
            app.effects2.MediaType.VIDEO -> videoColumns
            else -> return EmptyMediaItem()
        }

        val cursor: Cursor? = context.contentResolver.query(uri, columns, null, null, null)
        // A null cursor, or one with no rows, also ends in an empty item, and use closes the
        // cursor either way.
        return cursor?.use {
            if (it.moveToFirst()) toResource(it) else null
        }
            ?: EmptyMediaItem()
    }

    override fun getLatestMediaUri(): Uri? {
        // Images are consulted only when the video lookup returns null, which happens only when
        // the video query yields no cursor or no rows, because firstValidUri returns a Uri for any
        // non-empty cursor.
        return firstValidUri(queryMediaIds(listOf(MediaType.Video)))
            ?: firstValidUri(queryMediaIds(listOf(MediaType.Image)))
    }

    override fun listItems(): List<MediaItem> {
        // The filter and the caching apply only to a fresh load, and a cached list is returned as
        // is. Items whose source Uri is empty are dropped before the list is stored.
        return cachedResources ?: loadResources()
            .filter { it.sourceUri.isNonEmptyUri }
            .also {
                cachedResources = it
            }
    }

    private fun loadResources(): List<MediaItem> {
        val selection = buildMediaTypeSelection(listOf(MediaType.Image, MediaType.Video))
        // The video projection is used for both kinds so that DURATION is available whenever a row
        // turns out to be a video.
        val cursor: Cursor? = context.contentResolver.query(
            filesUri,
            videoColumns,
            selection,
            null,
            MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        )
        // mapCursorToList does not close the cursor, so it is closed here, even if mapping fails.
        return cursor.use { mapCursorToList(it, ::toResource) }
    }

    private fun queryMediaIds(mediaTypes: List<MediaType>): Cursor? {
        val selection = buildMediaTypeSelection(mediaTypes)
        return context.contentResolver.query(
            filesUri,
            idAndDateColumns,
            selection,
            null,
            MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        )
    }

    // Returns the first valid item's uri, or the last one checked if none is valid
    private fun firstValidUri(cursor: Cursor?): Uri? {
        if (cursor == null) return null
        if (!cursor.moveToFirst()) {
            cursor.close()
            return null
        }

        var uri: Uri
        // For example, if the newest row fails validation and the second passes, the second row's
        // Uri is returned and no further rows are read.
        do {
            val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
            uri = ContentUris.withAppendedId(
                filesUri,
                id
            )
            val validationResult = mediaValidationWrapper.validate(uri)
        } while (validationResult != FileValidationResult.VALID_FILE && cursor.moveToNext())
        cursor.close()
        return uri
    }

    protected fun buildMediaTypeSelection(mediaTypes: Collection<MediaType>): String {
        // With both types the result is the video clause, then OR, then the image media-type test.
        // With only Image there is no leading OR, and with neither type the string is empty.
        val selection = buildString {
            var added = false
            if (mediaTypes.contains(MediaType.Video)) {
                append(buildVideoSelection())
                added = true
            }
            if (mediaTypes.contains(MediaType.Image)) {
                if (added) {
                    append(" OR ")
                }
                append("${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
            }
        }
        return selection
    }

    // Supported video MIME types with a minimum duration
    protected fun buildVideoSelection(): String {
        val mimeTypes = videoMimeTypes
            .map { "${MediaStore.Video.Media.MIME_TYPE}='$it'" }
        // With minSourceVideoDuration 3000 the result is ((mime_type='video/mp4' OR
        // mime_type='video/avc' OR mime_type='video/quicktime') AND duration >= 3000). The outer
        // parentheses keep the duration test bound to videos when an image clause is joined with
        // OR.
        return buildString {
            append("((")
            mimeTypes.forEachIndexed { index, mimeTypeCondition ->
                append(mimeTypeCondition)
                if (index < mimeTypes.size - 1) {
                    append(" OR ")
                }
            }
            append(") AND ${MediaStore.Video.Media.DURATION} >= $minSourceVideoDuration")
            append(")")
        }
    }

    private fun toResource(cursor: Cursor): MediaItem {
        val mimeTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
        val mimeType = cursor.getString(mimeTypeIndex) ?: return EmptyMediaItem()
        return when (app.effects2.MediaType.fromMimeType(mimeType)) {
            app.effects2.MediaType.PICTURE -> toImageResource(cursor)
            app.effects2.MediaType.VIDEO -> toVideoResource(cursor)
            else -> EmptyMediaItem()
        }
    }

    private fun toImageResource(cursor: Cursor): PictureMediaItem {
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        // Picture Uris are built on the Images table even when the row came from the Files query.
        val contentUri = ContentUris.withAppendedId(
            imageUri,
            id
        )

        val albumColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        val albumName =
            if (cursor.isNull(albumColumnIndex)) "" else cursor.getString(albumColumnIndex) ?: ""

        val nameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        // When the name is missing, the Uri's last segment is used, which is the appended id, so
        // for id 42 the file name becomes 42-42.
        val displayName =
            (if (cursor.isNull(nameColumnIndex)) {
                null
            } else cursor.getString(
                nameColumnIndex
            )) ?: contentUri.lastPathSegment

        val validationResult = mediaValidationWrapper.validate(contentUri)
        val fileName = "$id-$displayName"

        return PictureMediaItem(
            contentUri,
            fileName,
            albumName,
            validationResult
        )
    }

    private fun toVideoResource(cursor: Cursor): VideoMediaItem {
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        val contentUri = ContentUris.withAppendedId(videoUri, id)

        val albumColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        val albumName =
            if (cursor.isNull(albumColumnIndex)) "" else cursor.getString(albumColumnIndex) ?: ""

        val nameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        val displayName =
            (if (cursor.isNull(nameColumnIndex)) {
                null
            } else cursor.getString(
                nameColumnIndex
            )) ?: contentUri.lastPathSegment

        val durationColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
        val durationStr =
            if (cursor.isNull(durationColumnIndex)) {
                null
            } else cursor.getString(
                durationColumnIndex
            )

        // Duration is read as text, and a null or non-numeric value gives 0: "15000" gives 15000,
        // while "abc" gives 0.
        val durationMs = durationStr?.toLongOrNull() ?: 0
        val fileName = "$id-$displayName"
        val validationResult = mediaValidationWrapper.validate(contentUri)

        return VideoMediaItem(
            contentUri,
            fileName,
            albumName,
            durationMs,
            validationResult
        )
    }
    
    protected fun <T> mapCursorToList(cursor: Cursor?, mapFunction: (Cursor) -> T): List<T> {
        cursor?.let {
            // The sequence advances from the cursor's current position, so a cursor already moved
            // onto its first row would skip that row. Every element is the same cursor object, so
            // mapFunction must copy what it needs before returning; the lazy sequence maps each
            // row before advancing.
            return generateSequence { if (it.moveToNext()) it else null }
                .map(mapFunction)
                .toList()
        }
        // A null cursor, which ContentResolver.query can return, gives an empty list.
        return emptyList()
    }

    protected fun Cursor.getStringOrEmpty(index: Int): String {
        return getString(index) ?: ""
    }

    /**
     * Stores the list without the empty-Uri filter that listItems applies; passing null forces the
     * next listItems call to reload.
     */
    protected fun updateCachedResources(resources: List<MediaItem>?) {
        cachedResources = resources
    }

}
