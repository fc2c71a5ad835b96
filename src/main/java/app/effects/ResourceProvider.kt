package app.effects

import android.content.res.AssetManager
import java.io.File

/**
 * Copies the face AR models shipped in the assets to files, where the recognizer reads them.
 */
class ResourceProvider(private val assets: AssetManager, private val filesDir: File) {

    fun modelDir(): File = File(filesDir, MODELS_DIR)

    fun prepare() {
        val dir = modelDir().apply { mkdirs() }
        assets.list(MODELS_DIR)?.forEach { name ->
            val target = File(dir, name)
            if (!target.exists()) {
                assets.open("$MODELS_DIR/$name").use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    private companion object {
        const val MODELS_DIR = "face-ar-models"
    }
}
