/*
 * Watches the external MediaStore files table and its descendants, and calls the
 * MediaChangeListener on every change. register() attaches the inner observer, and unregister()
 * detaches it before signalling the listener once more.
 */
package app.media.store

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import session.MediaChangeListener

class MediaStoreObserver(private val context: Context, private val listener: MediaChangeListener) :
    MediaObserver {
    companion object {
        private val contentUri: Uri = MediaStore.Files.getContentUri("external")
    }

    /**
     * Handler() binds to the Looper of the constructing thread, so onChange callbacks run on that
     * thread.
     */
    private val observer = MediaContentObserver(Handler())

    override fun register() {
        context.contentResolver.registerContentObserver(contentUri, true, observer)
    }

    override fun unregister() {
        context.contentResolver.unregisterContentObserver(observer)
        // Fires even when nothing changed after registration.
        listener.onMediaChanged()
    }

    inner class MediaContentObserver(handler: Handler) : ContentObserver(handler) {
        override fun deliverSelfNotifications() = true
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            listener.onMediaChanged()
        }
    }
}
