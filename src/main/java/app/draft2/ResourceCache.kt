package app.draft2

import session.MediaChangeListener

/**
 * The gallery's listed media (MediaStoreSource). A media store change (MediaStoreObserver) empties
 * it, so the gallery's next listing reads the media store again.
 */
interface ResourceCache : MediaChangeListener {
    fun clearCache()

    override fun onMediaChanged() = clearCache()
}
