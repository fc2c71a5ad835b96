package app.alvevo.manager

import android.content.Context
import android.net.Uri
import app.camera.ArEffectsConfig
import java.io.File

/**
 * The directories the AR effects live in on the device; each bundled effect is unpacked there from
 * its asset key.
 */
class ArEffectsResourceManager(context: Context) : ArEffectsConfig {
    private val assets = context.assets
    val storageEffectsDir = File(context.filesDir, "bnb-resources/effects")
    private val lutsDir = File(context.filesDir, "bnb-resources/luts")
    override val maskEffectsPath: String get() = storageEffectsDir.path
    override val colorFilterEffectsPath: String get() = lutsDir.path
    override val beautyMaskName: String get() = "Beauty"

    fun getMasksDirectory(): File = storageEffectsDir.apply { mkdirs() }

    fun getLutsDirectory(): File = lutsDir.apply { mkdirs() }

    fun store(uri: Uri, zipKey: String) = unpack(zipKey, File(uri.path.orEmpty()))

    // An asset folder is copied file by file; an asset file as it is, once: a file holding its bytes stays. Each load
    // writes a file of its own and renames it into place, so no reader (a restored colour) sees a half-written one.
    private fun unpack(key: String, target: File) {
        val children = assets.list(key).orEmpty()
        if (children.isNotEmpty()) return children.forEach { unpack("$key/$it", File(target, it)) }
        val bytes = assets.open(key).use { it.readBytes() }
        if (target.isFile && target.readBytes().contentEquals(bytes)) return
        target.parentFile?.mkdirs()
        File.createTempFile(target.name, null, target.parentFile).apply { writeBytes(bytes) }.renameTo(target)
    }
}
