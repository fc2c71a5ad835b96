/*
 * Holds gallery pager state: albums loaded from the media repository and validated in the
 * background, the chosen album, and an ordered, size-capped selection of gallery resources
 * published as numbered items. Background work runs on the IO dispatcher and switches to Main
 * before it touches the albums list or any LiveData. Selections are kept per GalleryMode:
 * setModeAndLimit sets the mode and cap, saveSelection stores the current list under that mode,
 * and refreshSelectedMedia restores it.
 */
package app.gallery.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.LicenseController
import app.draft2.MediaUriValidator
import app.config.FeatureDurationConfigProvider
import app.effects.media.GalleryMode
import app.extensions.copyInto
import app.gallery.MediaRepository
import app.media.MediaType
import app.ui.Event
import gallery.preview.VisibilityState
import gallery.resource.Album
import gallery.resource.GalleryResource
import gallery.resource.ImageGalleryResource
import gallery.resource.VideoGalleryResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GalleryPagerViewModel(
    private val galleryMediaLoader: MediaRepository,
    private val previewHandler: VisibilityState,
    private val mediaValidationWrapper: MediaUriValidator,
    private val featureDurationConfigProvider: FeatureDurationConfigProvider,
    private val autoCutConfigured: Boolean
) : ViewModel() {

    /**
     * Set only in setModeAndLimit. It is true when the license supports auto cut, the mode is
     * NORMAL and auto cut was configured at construction.
     */
    var isAutoCutEnabled: Boolean = false
        private set

    val albumsLiveData: LiveData<List<Album>>
        get() = albumsData

    val selectedAlbumLiveData: LiveData<Album>
        get() = selectedAlbumLive

    val selectedMedia: List<GalleryResource>
        get() = selectedItems

    val mediaItemsLiveData: LiveData<List<GallerySelection>>
        get() = mediaItemsData

    val maxReachedEvent: LiveData<Event<Int>>
        get() = _maxReachedEvent

    private val albumsData: MutableLiveData<List<Album>> = MutableLiveData<List<Album>>(emptyList())
    private val selectedAlbumData = MutableLiveData<Album>()
    private val selectedAlbumLive: LiveData<Album> = selectedAlbumData
    private val selectionsByMode = mutableMapOf<GalleryMode, List<GalleryResource>>()
    /**
     * The live selection, kept in the order the items were picked. That order gives the 1-based
     * numbers published through mediaItemsData.
     */
    private val selectedItems = mutableListOf<GalleryResource>()
    private val mediaItemsData = MutableLiveData<List<GallerySelection>>()
    private val _maxReachedEvent = MutableLiveData<Event<Int>>()
    private var maxItems: Int = Int.MAX_VALUE
    private var mode: GalleryMode = GalleryMode.NORMAL
    private val albums = mutableListOf<Album>()

    fun prepareAlbums() {
        val tempAlbums = mutableListOf<Album>()

        viewModelScope.launch(Dispatchers.IO) {
            // The albums list is read on Main, where it is also written, so only a copy is
            // iterated on the IO thread.
            val snapshot = withContext(Dispatchers.Main) { albums.toList() }
            // Albums without a validation result get validated now
            snapshot.forEach {
                // Validation runs off the main thread, and albums that already hold a result are
                // kept as they are.
                tempAlbums += (if (it.validationResult == null) {
                    it.copy(validationResult = mediaValidationWrapper.validate(it.sourceUri))
                } else {
                    it
                })
            }

            // The comparison is structural, so the cached list is rewritten only when some album
            // gained a validation result.
            // LiveData.setValue must run on the main thread.
            withContext(Dispatchers.Main) {
                if (albums != tempAlbums) {
                    albums.copyInto(tempAlbums)
                }
                // Observers receive the list on every call, whether or not anything changed.
                albumsData.value = tempAlbums
            }
        }
    }

    fun prepareMediaData(parentAlbumTitle: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Loads albums of every MediaType and orders them largest first by item count.
            val albums = galleryMediaLoader
                .getAlbums(parentAlbumTitle, MediaType.values().toList())
                .sortedByDescending { it.itemsCount }

            withContext(Dispatchers.Main) {
                this@GalleryPagerViewModel.albums.copyInto(albums)
                // An album that is already chosen stays chosen; otherwise the largest is picked.
                // first() throws if the repository returns no albums.
                selectAlbum(selectedAlbumLiveData.value ?: albums.first())
            }
        }
    }

    /**
     * Replaces the live selection with the one saved for the current mode, or empties it if none
     * was saved, then republishes it.
     */
    fun refreshSelectedMedia() {
        with(selectedItems) {
            clear()
            addAll(selectionsByMode[mode].orEmpty())
        }

        mediaItemsData.value = selectedItems.toPagerItems()
    }

    fun saveSelection() {
        // A copy is stored, so later toggles leave the saved list unchanged.
        selectionsByMode[mode] = selectedItems.toList()
    }

    fun selectAlbum(selectedAlbum: Album) {
        selectedAlbumData.value = selectedAlbum
    }

    private fun List<GalleryResource>.toPagerItems(): List<GallerySelection> = this
        .mapIndexed { index, mediaData ->
            GallerySelection(mediaData, index + 1)
        }

    fun toggleItemSelection(item: GalleryResource) {
        if (isSelected(item)) {
            // Removing an item shifts the later ones down, so their numbers drop by one when
            // republished.
            selectedItems.remove(item)
            mediaItemsData.value = selectedItems.toPagerItems()
        } else {
            // This is the size after adding. With maxItems 3 and three items chosen it is 4, so
            // the item is refused and the event carries 3.
            val currentSize = selectedItems.size + 1
            if (currentSize <= maxItems) {
                selectedItems.add(item)
                mediaItemsData.value = selectedItems.toPagerItems()
            } else {
                _maxReachedEvent.value = Event(maxItems)
            }
        }
    }

    fun isDurationValid(): Boolean {
        val totalVideoDuration =
            selectedItems.filterIsInstance<VideoGalleryResource>().map { it.playToMs - it.playFromMs }
        val numberOfPhotos = selectedItems.filterIsInstance<ImageGalleryResource>().count()
        return featureDurationConfigProvider.isDurationValid(totalVideoDuration, numberOfPhotos)
    }

    /**
     * Converts the provider's millisecond limit to whole seconds by truncating, so 90500 ms gives
     * 90.
     */
    fun getDurationLimit(): Long = featureDurationConfigProvider.getDurationLimitMs().div(1000)

    fun clearSavedSelection() {
        // Drops only the copy saved for the current mode and leaves the live selection as it is.
        selectionsByMode.remove(mode)
    }

    fun clearSelections(items: List<GalleryResource>?) {
        // A null argument clears the whole selection; otherwise only the listed items that are
        // selected get removed.
        if (items == null) {
            selectedItems.clear()
        } else {
            items.forEach {
                if (isSelected(it)) selectedItems.remove(it)
            }
        }

        mediaItemsData.value = selectedItems.toPagerItems()
    }

    fun isSelected(item: GalleryResource): Boolean = selectedItems.contains(item)

    fun isPreviewAvailable(): Boolean = previewHandler.isShown()

    /**
     * Neither the live selection nor the saved ones change. A lower limit only blocks further
     * additions in toggleItemSelection.
     */
    fun setModeAndLimit(mode: GalleryMode, limit: Int) {
        this.mode = mode
        this.maxItems = limit

        this.isAutoCutEnabled = LicenseController.license.supportsAutoCut && this.mode == GalleryMode.NORMAL && autoCutConfigured
    }
}
