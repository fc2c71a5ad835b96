package app.alvevo.manager

import android.content.Context
import android.net.Uri
import app.camera.ArEffectsConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The directories the AR effects live in on the device, and for each effect URI the asset key it
 * is unpacked from.
 */
class ArEffectsResourceManager(context: Context) : ArEffectsConfig {
    val storageEffectsDir = File(context.filesDir, "bnb-resources/effects")
    private val lutsDir = File(context.filesDir, "bnb-resources/luts")
    override val maskEffectsPath: String get() = storageEffectsDir.path
    override val colorFilterEffectsPath: String get() = lutsDir.path
    private val keys = ConcurrentHashMap<Uri, String>()

    fun getMasksDirectory(): File = storageEffectsDir.apply { mkdirs() }

    fun getLutsDirectory(): File = lutsDir.apply { mkdirs() }

    fun store(uri: Uri, zipKey: String) {
        keys[uri] = zipKey
    }
}
