/*
 * Turns a single still picture into a short slideshow video file and describes it as a
 * VideoRecordRange. savePicture encodes a camera Bitmap into the session's output directory.
 * saveFromUri reads the picture's bounds and EXIF rotation, picks an output size and encodes into
 * the temp directory. Both hand the encoding to SlideShowTask and run inside the class's own
 * coroutine scope, so clear can cancel saves in progress, and any failure ends as an IOException.
 */
package stories

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import app.effects.media.AspectRatioProvider
import app.effects.media.PictureSaver
import app.effects.media.RecordingType
import app.effects2.CoroutineDispatchers
import app.effects2.MediaResolutionProvider
import app.effects2.MediaSizeResolver
import app.effects2.isVerticalOrientation
import app.json.EditorConfig
import app.json.EditorSession
import app.media.VideoDetails
import app.ui.ZoomLevel
import app.ui2.openFileDescriptor as openAssets
import app.video.VideoRecordRange
import com.fenriro.sdk.core.AspectRatio
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import slideshow.SlideShowTask
import slideshow.SlideSource

class StoriesMaker(
    private val sessionHelper: EditorSession,
    private val editorConfig: EditorConfig,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: MediaResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val context: Context
) : PictureSaver {

    companion object {
        /**
         * Every range made here gets the X1 zoom scale as its speed.
         */
        private val slideDuration = ZoomLevel.X1.scale
    }

    /**
     * Main-dispatcher scope whose Job becomes the parent of each save through withContext, which
     * is what lets clear cancel them.
     */
    private val scope = CoroutineScope(CoroutineDispatchers.main)

    override suspend fun savePicture(bitmap: Bitmap): VideoDetails {
        return withContext(scope.coroutineContext) {
            // Any failure is logged and ends in an IOException; a cancellation thrown inside the
            // block is caught here too.
            val video = try {
                // Named by the session id, so a second save in the same session targets the same
                // path.
                val file = File(
                    sessionHelper.outputFile,
                    sessionHelper.sessionId
                )
                makeVideoFileFromPictureBitmap(
                    bitmap,
                    file
                )
                file
            } catch (ex: Exception) {
                Log.e("StoriesMaker", "createVideo", ex)
                null
            }
            // Unlike saveFromUri, the file's existence is not checked here: a range is built
            // whenever no exception was thrown.
            video?.let {
                VideoRecordRange(
                    durationMs = editorConfig.slideDurationMs(),
                    speed = slideDuration,
                    sourceUri = File(it.absolutePath).toUri(),
                    type = RecordingType.CAMERA_SLIDESHOW,
                    containsAudio = false,
                    pipApplied = false,
                )
            } ?: throw IOException("No video made from the picture")
        }
    }

    override suspend fun saveFromUri(uri: Uri): VideoDetails {
        return withContext(scope.coroutineContext) {
            val video = try {
                val file = File(
                    sessionHelper.tempDir,
                    sessionHelper.hashOf(uri)
                )
                makeVideoFileFromPictureUri(
                    uri,
                    file
                )
                file
            } catch (ex: Exception) {
                Log.e("StoriesMaker", "createVideo", ex)
                null
            }
            // A picture that could not be read leaves no file, and so no range.
            return@withContext video?.takeIf { it.exists() }?.let {
                VideoRecordRange(
                    durationMs = editorConfig.slideDurationMs(),
                    speed = slideDuration,
                    sourceUri = File(it.absolutePath).toUri(),
                    type = RecordingType.SLIDESHOW,
                    containsAudio = false,
                    pipApplied = false,
                )
            } ?: throw IOException("No video made from the picture")
        }
    }

    override fun clear() {
        // Only the saves under way are cancelled: the scope stays open for the next import's.
        scope.coroutineContext.cancelChildren()
    }

    private suspend fun makeVideoFileFromPictureUri(
        picture: Uri,
        dest: File
    ) {
        // If the Uri cannot be opened, nothing is written, and saveFromUri then throws because no
        // file exists.
        context.openAssets(picture)
            ?.use {
                // inJustDecodeBounds reads only the dimensions without allocating pixels; an
                // undecodable stream leaves them at -1, and then no video is made.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
                if (options.outHeight != -1 &&
                    options.outWidth != -1
                ) {
                    // A second descriptor is opened for ExifInterface; if that open fails,
                    // rotation is null and the picture is treated as unrotated.
                    val rotation = context.openAssets(picture)
                        ?.use {
                            ExifInterface(it.fileDescriptor).rotationDegrees
                        }
                    val rotate = rotation == 90 || rotation == 270

                    // A 90 or 270 degree rotation swaps the axes, e.g. a 4000x3001 image rotated
                    // 90 gives width 3002 and height 4000.
                    val (width, height) = if (!rotate) {
                        options.outWidth.evenDimension() to options.outHeight.evenDimension()
                    } else {
                        options.outHeight.evenDimension() to options.outWidth.evenDimension()
                    }

                    // The ratio comes from the evened, rotation-corrected dimensions, so 3002x4000
                    // gives about 0.75.
                    val aspectRatio = AspectRatio(width.toDouble() / height)

                    val verticalOrientation = aspectRatio.isVerticalOrientation()

                    val previewResolution = mediaResolutionProvider.previewResolution

                    // Width limits only vertical pictures while height limits all of them: with a
                    // preview size of 1280, a 1080x1920 picture is resized because its height is
                    // too big, while 1280x720 keeps its own size.
                    val size =
                        if (
                            (verticalOrientation && width > previewResolution.size) ||
                            (height > previewResolution.size)
                        ) {
                            mediaSizeResolver.resolveSize(
                                resolution = previewResolution,
                                aspectRatio = aspectRatio,
                            )
                        } else {
                            Size(
                                width,
                                height
                            )
                        }

                    // For a Uri the gallery overlay setting toggles animation, and the slide keeps
                    // the configured slide duration.
                    val params = SlideShowTask.Params.create(
                        context,
                        size,
                        dest,
                        listOf(
                            SlideSource.File(
                                source = picture,
                                durationMs = editorConfig.slideDurationMs()
                            )
                        ),
                        animationEnabled = editorConfig.showGallerySlideshowOverlay()
                    )
                    // Reached only when the bounds were decoded; otherwise the method returns
                    // without writing dest.
                    SlideShowTask.makeVideo(params)
                }
            }
    }

    /**
     * Rounds an odd dimension up by one, e.g. 1081 to 1082; even values pass through.
     */
    private fun Int.evenDimension() = if (this % 2 == 1) this + 1 else this

    private suspend fun makeVideoFileFromPictureBitmap(
        picture: Bitmap,
        dest: File
    ) {
        // Runs on the default dispatcher; the size always comes from the preview resolution and
        // the provider's aspect ratio, never from the bitmap's own dimensions, and the camera
        // overlay setting toggles animation.
        withContext(Dispatchers.Default) {
            val previewResolution = mediaResolutionProvider.previewResolution
            val size = mediaSizeResolver.resolveSize(
                resolution = previewResolution,
                aspectRatioProvider.provide(),
            )

            val params = SlideShowTask.Params.create(
                context,
                size,
                dest,
                listOf(
                    SlideSource.Picture(
                        source = picture,
                        durationMs = editorConfig.slideDurationMs()
                    )
                ),
                animationEnabled = editorConfig.showCameraSlideshowOverlay()
            )
            SlideShowTask.makeVideo(params)
        }
    }
}
