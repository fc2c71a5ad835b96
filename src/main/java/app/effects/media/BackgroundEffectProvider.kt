/*
 * Turns a BackgroundSource into script commands for the background effect. A video is opened and
 * passed by its fd, together with its rotation. A picture whose type is not jpg, jpeg or png is
 * first converted through ImageConverter. An empty item, or a file that fails to open, falls back
 * to the default texture. New descriptors are opened through openAndRetain, which calls release
 * first, so one descriptor and one converted file are held at a time. onResume and onPause emit
 * play or pause commands only for video resources.
 */
package app.effects.media

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import app.draft2.MediaMetadataReader
import app.media.Releasable
import app.media3.EmptyMediaItem
import app.media3.PictureMediaItem
import app.media3.VideoMediaItem
import app.ui2.UriFileOpener
import app.ui2.getMimeTypeFromUri
import app.ui2.mimeTypeToExtension
import com.fenriro.sdk.core.effects.b_2
import java.io.File

/**
 * [BaseEffectProvider] for background effects. Keeps the [ParcelFileDescriptor] of the current
 * background video or picture open so that its fd stays valid for the effect.
 *
 * [release] closes the kept descriptor and deletes a temporary converted picture, if any.
 */
class BackgroundEffectProvider(
    private val context: Context,
    override val effectInfo: b_2,
    private val storageEffectsDir: String,
    private val imageConverter: ImageConverter,
) : BaseEffectProvider(), Releasable {

    /**
     * Set only by openAndRetain and cleared by release; its fd number is the one the last
     * setBg...ByFd command refers to.
     */
    private var openDescriptor: ParcelFileDescriptor? = null
    /**
     * Uri.EMPTY means there is no converted file to delete.
     */
    private var tempImageUri: Uri = Uri.EMPTY

    /**
     * Used for videos only; gives 0 when the metadata reader can't be opened, and use closes the
     * reader afterwards.
     */
    private fun getRotationDegrees(uri: Uri): Int {
        return MediaMetadataReader.open(context, uri)?.use { it.rotation } ?: 0
    }

    /** Fallback commands that show the default background texture. */
    private fun defaultCommands(): List<String> = listOf(
        "setBgTexture(\"$storageEffectsDir/Background/images/default_tex.png\")",
        "rotateBg(0)",
    )

    private fun openAndRetain(uri: Uri): ParcelFileDescriptor? {
        // Closes the previous background's descriptor and deletes its converted picture before the
        // new one is kept, so switching backgrounds does not leave earlier descriptors open.
        release()
        return UriFileOpener.open(context, uri)?.also { openDescriptor = it }
    }

    /**
     * Returns the EXIF rotation of the image at [uri], or 0 if it can't be opened.
     */
    private fun readExifRotation(uri: Uri): Int {
        // Opens its own descriptor and closes it after reading, independent of the one kept in
        // openDescriptor.
        return UriFileOpener.open(context, uri)?.use { pfd ->
            ExifInterface(pfd.fileDescriptor).rotationDegrees
        } ?: 0
    }

    override fun onActivate(params: BackgroundSource): List<String> {
        // Non-file sources yield no commands at all, not the default texture.
        if (params !is BackgroundSource.BackgroundFile) return emptyList()

        return when (val item = params.resource) {
            is VideoMediaItem -> {
                val pfd = openAndRetain(item.sourceUri)
                    ?: return defaultCommands()
                listOf(
                    "setBgVideoByFd(${pfd.fd})",
                    "rotateBg(${getRotationDegrees(item.sourceUri)})",
                )
            }

            is PictureMediaItem -> {
                val sourceMimeType = item.sourceUri.getMimeTypeFromUri(context)
                val sourceExtension = mimeTypeToExtension(sourceMimeType ?: "")
                // Any extension other than jpg, jpeg or png, including one derived from an
                // unresolved mime type, sends the picture through convertToJpeg.
                val workUri = if (sourceExtension !in IMAGE_EXTENSIONS) {
                    imageConverter.convertToJpeg(item.sourceUri)
                } else {
                    item.sourceUri
                }
                // Uri.EMPTY is convertToJpeg's result when the source can't be opened or written.
                // If decoding fails, it returns the source uri itself, and the original picture is
                // used.
                if (workUri == Uri.EMPTY) return defaultCommands()
                // For a converted file, ImageConverter has already rotated the pixels by the
                // source's EXIF rotation.
                val rotationDegrees = readExifRotation(workUri)
                val pfd = openAndRetain(workUri)
                    ?: return defaultCommands()
                // Only a converted file is recorded for deletion, so release never deletes the
                // user's source picture.
                if (item.sourceUri != workUri) tempImageUri = workUri
                listOf(
                    "setBgTextureByFd(${pfd.fd})",
                    "rotateBg($rotationDegrees)",
                )
            }

            is EmptyMediaItem -> defaultCommands()
        }
    }

    override fun onResume(params: BackgroundSource): List<String> {
        if (params !is BackgroundSource.BackgroundFile) return emptyList()
        // Pictures and empty items have nothing to resume and give an empty list.
        return if (params.resource is VideoMediaItem) listOf("playVideo()") else emptyList()
    }

    override fun onPause(params: BackgroundSource): List<String> {
        if (params !is BackgroundSource.BackgroundFile) return emptyList()
        return if (params.resource is VideoMediaItem) listOf("pauseVideo()") else emptyList()
    }

    /** Closes the kept [ParcelFileDescriptor] and deletes the temporary converted picture. */
    override fun release() {
        // A second call finds both fields reset and does nothing.
        openDescriptor?.close()
        if (tempImageUri != Uri.EMPTY) {
            // Deletes by path, which matches the file uri that ImageConverter returns.
            tempImageUri.path?.let { File(it).delete() }
        }
        tempImageUri = Uri.EMPTY
        openDescriptor = null
    }

    companion object {
        /**
         * Compared against the extension derived from the mime type; only these lower-case forms
         * skip conversion.
         */
        private val IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png")
    }
}
