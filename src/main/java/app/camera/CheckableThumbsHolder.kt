/*
 * Keeps a list of media items headed by one placeholder item, tracks which item is selected, and
 * posts a checkable thumbnail list to thumbs after every change. Each public suspend method takes
 * the mutex and then runs on the injected dispatcher, so changes to the list and the selection
 * happen one at a time. prepareResources fills the list; any call made before it publishes an
 * empty list.
 */
package app.camera

import androidx.lifecycle.MutableLiveData
import gallery.CheckableThumb
import app.media3.EmptyMediaItem
import app.media3.MediaItem
import app.media3.MediaRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

internal class CheckableThumbsHolder(
    private val simpleMediaDataProvider: MediaRepository,
    private val dispatcher: CoroutineDispatcher,
) {

    private val mutex = Mutex()
    var selected: MediaItem? = null
        private set
    /**
     * Created on first use and reused as one instance afterwards; NONE skips locking because every
     * read in this class happens under the mutex.
     */
    private val defaultResource: EmptyMediaItem by lazy(LazyThreadSafetyMode.NONE, DefaultResourceFactory)
    private val resources: MutableList<MediaItem> = mutableListOf()
    val thumbs: MutableLiveData<List<CheckableThumb>> = MutableLiveData()

    suspend fun prepareResources() {
        mutex.withLock {
            withContext(dispatcher) {
                val newResources = simpleMediaDataProvider.listItems()
                // Membership is checked with equals; a selection missing from the new listing
                // falls back to the placeholder.
                if (selected == null || newResources.contains(selected).not())
                    selected = defaultResource
                resources.clear()
                resources.add(defaultResource)
                resources.addAll(newResources)
                publish(resources)
            }
        }
    }

    suspend fun select(resource: MediaItem) {
        mutex.withLock {
            withContext(dispatcher) {
                selected = resource
                publish(resources)
            }
        }
    }

    suspend fun toggleSelection(resource: MediaItem) {
        mutex.withLock {
            withContext(dispatcher) {
                // Toggling the selected item off falls back to the default resource
                selected = if (selected == resource && selected != defaultResource) {
                    defaultResource
                } else {
                    resource
                }
                publish(resources)
            }
        }
    }

    suspend fun remove(resource: MediaItem) {
        mutex.withLock {
            withContext(dispatcher) {
                // Removal uses equals, and an absent item changes nothing, but the list is still
                // republished.
                resources.remove(resource)
                if (selected == resource) {
                    selected = defaultResource
                }
                publish(resources)
            }
        }
    }

    private fun buildItems(galleryResources: List<MediaItem>): List<CheckableThumb> {
        val newItems = mutableListOf<CheckableThumb>()
        galleryResources.forEach { resource ->
            newItems.add(CheckableThumb(
                mediaItem = resource,
                isChecked = resource.sourceUri == selected?.sourceUri,
                isLocked = resource is EmptyMediaItem))
        }
        return newItems
    }

    private fun publish(list: List<MediaItem>) {
        // postValue hands the list to the main thread, so it can be called from the background
        // dispatcher; several posts made before delivery may arrive as only the last one.
        thumbs.postValue(buildItems(list))
    }

    private object DefaultResourceFactory : () -> EmptyMediaItem {
        override fun invoke(): EmptyMediaItem = EmptyMediaItem()
    }
}
