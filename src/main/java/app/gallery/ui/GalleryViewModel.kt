/*
 * Loads gallery images, videos or mixed media on an injected dispatcher, merges them into a
 * running list, narrows that list to one album and publishes the result through LiveData. After
 * each load, the items that have no validation result yet are checked on an IO coroutine. Each
 * checked copy is written back, on the main thread, into both the full list and the published
 * content. Display sizes come from video metadata, or from image bounds plus EXIF, with width and
 * height swapped for 90 or 270 degree rotation. Filtering and validation both read state that
 * loadMediaFromGallery fills.
 */
package app.gallery.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.effects2.CoroutineDispatchers
import app.gallery.MediaRepository
import app.media4.toMediaClips
import app.media4.toMediaTracks
import app.media3.MediaRepository as SimpleMediaRepository
import app.effects.media.GalleryMode
import app.effects.media.VibrationPlayer
import gallery.preview.VisibilityState
import gallery.resource.Album
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.draft2.FileValidator
import app.draft2.MediaMetadataReader
import app.ui2.openFileDescriptor

class GalleryViewModel(
    private val context: Context,
    private val galleryMediaLoader: MediaRepository,
    private val simpleMediaDataProvider: SimpleMediaRepository,
    private val galleryDispatcher: CoroutineDispatcher,
    private val imageValidator: FileValidator,
    private val videoValidator: FileValidator,
    private val vibrationManager: VibrationPlayer,
    private val previewHandler: VisibilityState
) : ViewModel() {
    /**
     * Empty is published when the chosen album has no items. Content's flag is true only when the
     * album differs from the one stored by the previous load.
     */
    sealed class GalleryResult {
        object Empty : GalleryResult()
        data class Content(val isAlbumChanged: Boolean, val picturesList: List<GalleryResource>) : GalleryResult()
    }

    private val mutableResult = MutableLiveData<GalleryResult>()
    val result: LiveData<GalleryResult> = mutableResult

    /**
     * Holds the newest validation coroutine, so each call to validateResources cancels the one
     * before it.
     */
    private var validateJob: Job? = null
    /**
     * Returns null when the metadata reader cannot open the uri. A zero metadata dimension falls
     * back to the resource's own value. For example, 1920x1080 at rotation 90 gives Size(1080,
     * 1920).
     */
    private fun readVideoSize(resourceItem: VideoGalleryResource): Size? {
        val metaData = MediaMetadataReader.open(context, resourceItem.sourceUri) ?: return null
        metaData.use {
            val rotation = metaData.rotation
            val width = metaData.width.takeIf { it != 0 } ?: resourceItem.width
            val height = metaData.height.takeIf { it != 0 } ?: resourceItem.height

            return if (rotation != 90 && rotation != 270) {
                Size(width, height)
            } else {
                Size(height, width)
            }
        }
    }

    /**
     * First decodes only the bounds, then opens the uri a second time to read the EXIF rotation.
     * If that second open yields null, the rotation is null and the size is left unswapped.
     * Returns null when the first descriptor cannot be opened.
     */
    private fun readImageSize(resourceItem: ImageGalleryResource): Size? {
        context.openFileDescriptor(resourceItem.sourceUri)?.use {
            val options = BitmapFactory.Options()

            options.inJustDecodeBounds = true
            BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
            // A bound of -1 means the decoder could not read the stream.
            if (options.outHeight == -1 || options.outWidth == -1) return null

            val size = context.openFileDescriptor(resourceItem.sourceUri)?.use { fileDescriptor ->
                val exif = ExifInterface(fileDescriptor.fileDescriptor)
                exif.rotationDegrees
            }
            return if (size != 90 && size != 270) {
                Size(options.outWidth, options.outHeight)
            } else {
                Size(options.outHeight, options.outWidth)
            }
        }
        return null
    }

    /**
     * FEATURE_BACKGROUND reads from the simple repository and converts the items with
     * toMediaTracks. The other listed modes take the loader's image list.
     */
    private fun fetchImages(mode: GalleryMode): List<ImageGalleryResource> {
        return when (mode) {
            GalleryMode.NORMAL, GalleryMode.AUTOCUT, GalleryMode.ADD_TO_TRIMMER -> galleryMediaLoader.images
            GalleryMode.FEATURE_BACKGROUND -> {
                val mediaItems = simpleMediaDataProvider.listItems()
                mediaItems.toMediaTracks()
            }
        }
    }

    private fun fetchVideos(mode: GalleryMode): List<VideoGalleryResource> {
        return when (mode) {
            GalleryMode.NORMAL, GalleryMode.AUTOCUT, GalleryMode.ADD_TO_TRIMMER -> galleryMediaLoader.videos
            GalleryMode.FEATURE_BACKGROUND -> simpleMediaDataProvider.listItems().toMediaClips()
        }
    }

    /**
     * Matches items by sourceUri and republishes with isAlbumChanged false, so a validation update
     * never counts as an album switch.
     */
    private fun replaceInContent(resourceItem: GalleryResource) {
        val updatedPictures = getCurrentContent().map {
            if (it.sourceUri == resourceItem.sourceUri) {
                resourceItem
            } else {
                it
            }
        }
        mutableResult.value = GalleryResult.Content(false, updatedPictures)
    }

    private fun getCurrentContent(): List<GalleryResource> =
        (mutableResult.value as? GalleryResult.Content)?.picturesList.orEmpty()

    /**
     * The validators run on the caller's dispatcher. Each item then makes two main-thread hops, so
     * the UI sees results one item at a time. A subtype other than video or image throws.
     */
    private suspend fun validateResourcesSuspend(media: List<GalleryResource>) {
        media.forEach { resource ->
            val updatedResource = when (resource) {
                is VideoGalleryResource -> resource.copy(validationResult = videoValidator.validate(resource.sourceUri))
                is ImageGalleryResource -> resource.copy(validationResult = imageValidator.validate(resource.sourceUri))
                else -> error("unknown gallery resource type")
            }

            withContext(Dispatchers.Main) { updateResource(updatedResource) }
            withContext(Dispatchers.Main) { replaceInContent(updatedResource) }
        }
    }

    /**
     * Does nothing when no item in the full list has the same sourceUri.
     */
    private fun updateResource(resourceItem: GalleryResource) {
        val contentIndex = allResources
            .indexOfFirst { it.sourceUri == resourceItem.sourceUri }

        if (contentIndex >= 0) {
            allResources[contentIndex] = resourceItem
        }
    }

    /**
     * The full merged list across all albums. filterByAlbum and updateResource read it, and
     * loadMediaFromGallery rebuilds it.
     */
    var allResources = mutableListOf<GalleryResource>()
    var filteredResources: List<GalleryResource> = arrayListOf<GalleryResource>()
    /**
     * The last fetched list. It is compared by equality to skip repeated merges.
     */
    var loadedPictures: List<GalleryResource>? = null
    private var loadJob: Job? = null
    private var selectedAlbum: Album? = null

    /**
     * A parent album shows every item. The stored selectedAlbum still holds the previous value
     * here, because loadMediaFromGallery updates it only after this call.
     */
    private fun filterByAlbum(folder: Album) {
        val res = if (folder.isParent) {
            ArrayList(allResources)
        } else {
            allResources.filter { it.album == folder.title }
        }
        if (res.isEmpty()) {
            mutableResult.value = GalleryResult.Empty
        } else {
            mutableResult.value = GalleryResult.Content(selectedAlbum != folder, res)
        }
    }

    fun isPreviewEnabled(): Boolean = previewHandler.isShown()
    fun loadMediaFromGallery(mode: GalleryMode, galleryMediaType: GalleryMediaType, selectedAlbum: Album) {
        // A newer request replaces any load still in flight.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val loadedResources = withContext(galleryDispatcher) {
                when (galleryMediaType) {
                    GalleryMediaType.VIDEO -> fetchVideos(mode)
                    GalleryMediaType.IMAGE -> fetchImages(mode)
                    else -> galleryMediaLoader.getMediaItems(galleryMediaType.mediaTypes)
                }
            }

            //only update list if data has changed or album has changed
            if (loadedResources != loadedPictures || this@GalleryViewModel.selectedAlbum != selectedAlbum) {
                // Merge trace: with allResources [A, B] and loaded [B, C], the removed list is [A]
                // and the added set is {C}. The union in insertion order is C, A, B, and removing
                // A leaves [C, B].
                loadedPictures = loadedResources
                val loadedUris = loadedResources.map { it.sourceUri }.toSet()
                val allRemovedResources = allResources.filter { !loadedUris.contains(it.sourceUri) }
                filteredResources = allRemovedResources
                val loadedSet = loadedResources.toSet()
                val allSet = allResources.toSet()
                val allAddedResources = loadedSet - allSet
                allResources = (allAddedResources + allSet + loadedSet - filteredResources).toMutableList()
                filterByAlbum(selectedAlbum)
                // Passing null validates up to gridSize unvalidated items from the newly published
                // content.
                validateResources(null)
                this@GalleryViewModel.selectedAlbum = selectedAlbum
            }
        }
    }

    /**
     * A span of 3 gives 3 * 3 * 2 = 18 items per default validation pass.
     */
    private var gridSize = 16

    fun setGridSize(spanCount: Int) {
        gridSize = spanCount * spanCount * 2
    }

    fun stopPreview() {
        previewHandler.show()
    }

    /**
     * The inner launch is a child of the outer job, so the outer job completes only after the
     * slice is validated. A range call that finishes without cancellation then chains a default
     * pass. A cancelled job does not chain.
     */
    fun validateResources(range: IntRange?) {
        validateJob?.cancel()
        val launch = viewModelScope.launch(CoroutineDispatchers.io) {
            val resources = getCurrentContent()

            // The range is used only when its last index fits. With 10 items, 0..9 is sliced, but
            // 0..10 falls back to the first gridSize unvalidated items.
            val validationList = if (range != null && resources.size > range.last) {
                resources.slice(range).filter { it.validationResult == null }
            } else {
                resources.asSequence().filter { it.validationResult == null }.take(gridSize).toList()
            }
            if (validationList.isNotEmpty()) {
                launch {
                    validateResourcesSuspend(validationList)
                }
            }
        }
        validateJob = launch
        if (range != null) {
            launch.invokeOnCompletion { cause ->
                if (cause == null) {
                    validateResources(null)
                }
            }
        }
    }

    fun vibrate() = vibrationManager.vibrate(2)
    /**
     * Any exception or null from the size readers falls back to the width and height stored on the
     * resource.
     */
    fun getResourceSize(resource: GalleryResource): Size {
        return when (resource) {
            is VideoGalleryResource -> runCatching { readVideoSize(resource) }.getOrNull()
            is ImageGalleryResource -> runCatching { readImageSize(resource) }.getOrNull()
            else -> null
        } ?: Size(resource.width, resource.height)
    }

    companion object
}
