/*
 * Loads a GIF file into the preview renderer under the given tab, then selects it by id on the
 * default dispatcher; a PlayerError is logged and not rethrown.
 */
package editor

import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import androidx.core.net.toFile
import app.effects2.CoroutineDispatchers
import kotlinx.coroutines.withContext
import app.json.PlayerError

/**
 * Load high-resolution GIF effect.
 */
internal suspend fun EditorViewModel.loadHiResGif(gifUri: Uri, tab: String, gifId: ParcelUuid) {
    try {
        val file = gifUri.toFile()
        previewRenderer.load(file, tab)
        withContext(CoroutineDispatchers.default) {
            applyHiResGif(gifId)
        }
    } catch (e: PlayerError) {
        Log.w("EditorViewModel", e)
    }
}
