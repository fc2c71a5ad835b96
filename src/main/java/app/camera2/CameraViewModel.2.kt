package app.camera2

import android.graphics.Bitmap
import android.net.Uri
import app.camera.SessionCache
import app.media.MediaFileNamer
import app.media.VideoDetails
import app.media3.MediaItem
import app.ui2.EffectSorter
import app.ui2.isEmptyUri
import app.ui.Event
import aspectRatio.RecordingType
import com.fenriro.sdk.core.effects.CheckableArEffect
import kotlinx.coroutines.withContext
import app.draft2.TrackData
import java.nio.ByteBuffer
import androidx.lifecycle.MediatorLiveData

class CameraViewModel {

    class ClearLastSessionCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run() {
            SessionCache.clear()
            viewModel.cameraSessionHelper.clearLastSession()
            // Posted only after both the session cache and the last session are cleared.
            viewModel.stopEventLive.postValue(Event(Unit))
        }
    }

    class DeleteRecordingCoroutine(
        private val viewModel: CameraViewModel,
        private val track: VideoDetails
    ) {
        suspend fun run() {
            viewModel.cameraSessionHelper.deleteRecording(track)
        }
    }

    class EffectNamesObserver(
        private val names: MediatorLiveData<List<CheckableArEffect>>,
        private val effectNames: List<String>
    ) : (List<CheckableArEffect>) -> Unit {
        private object EffectNameExtractor : (CheckableArEffect) -> String {
            override fun invoke(effect: CheckableArEffect): String {
                return effect.arEffect.name
            }
        }

        fun publish(list: List<CheckableArEffect>) {
            names.value = EffectSorter.sortByNames(list, effectNames, EffectNameExtractor)
        }

        override fun invoke(p1: List<CheckableArEffect>) {
            publish(p1)
        }
    }

    object EffectEnabledPredicate : (CheckableArEffect) -> Boolean {
        override fun invoke(it: CheckableArEffect): Boolean {
            return it.isEnabled
        }
    }

    class LastGalleryResourceCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run(): Uri? {
            return viewModel.lastMediaResourceProvider.getLastMediaResource()
        }
    }

    class LoadLastGalleryCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run() {
            val resolved = withContext(app.effects2.CoroutineDispatchers.main) {
                LastGalleryResourceCoroutine(viewModel).run()
            }
            // Direct assignment needs the main thread; only the lookup above is switched to main.
            viewModel.galleryEventsLive.value = Event(
                if (resolved.isEmptyUri) GalleryItem.Empty else GalleryItem.Content(resolved)
            )
        }
    }

    class MakeVideoFromBitmapCoroutine(
        private val viewModel: CameraViewModel,
        private val bitmap: Bitmap
    ) {
        suspend fun run() {
            val info = viewModel.imageToVideoMaker.savePicture(bitmap)
            if (info != null) {
                // A PIP source URI picks PIP; otherwise the track is a camera slideshow.
                val hasPip = viewModel.predefinedPipTrack?.source?.uri != null
                viewModel.cameraSessionHelper.setSource(
                    info.sourceUri,
                    viewModel.buildTrackListSnapshot(),
                    hasPip,
                    if (hasPip) RecordingType.PIP
                    else RecordingType.CAMERA_SLIDESHOW,
                    true,
                    android.net.Uri.EMPTY
                )
                // The source is already set above, so a failed PNG write still leaves it in place
                // but posts no video details.
                try {
                    // Store the frame as a PNG file and use it as the output
                    val outFile = MediaFileNamer.createFile(info.sourceUri, "png")
                    java.io.FileOutputStream(outFile).use { out ->
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                    }
                    // Set before the post so observers receive the PNG file as the output.
                    info.outputUri = android.net.Uri.fromFile(outFile)
                    viewModel.videoDetailsLive.postValue(Event(info))
                } catch (e: java.io.IOException) {
                    // Assigned directly rather than posted, so this path must run on the main
                    // thread.
                    viewModel.exceptionLive.value = Event(e)
                }
            }
            // Reached after a null result from savePicture and after a caught IOException, so the
            // state returns to Idle in both cases.
            viewModel.setRecordingStatus(CameraState.Idle)
        }
    }

    class OnEffectActivatedCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run() {
            val fx = viewModel.effectsLive.value
            val enabled = fx?.effectList()
            // The player is called only when there is at least one effect.
            if (enabled != null && enabled.isNotEmpty()) {
                viewModel.arEffectHandler.invokePlayerMethod(enabled)
            }
            val thumbs = viewModel.galleryThumbsLive.value
            if (thumbs != null) {
                // Only the first checked thumbnail counts; with none checked the gallery resource
                // stays as it is.
                val checked = thumbs.firstOrNull { it.checked() }
                if (checked != null) {
                    viewModel.setGalleryResource(checked.resource())
                }
            }
        }
    }

    class PrepareBackgroundCoroutine(private val viewModel: CameraViewModel) {
        suspend fun run() {
            viewModel.checkableThumbsHolder.prepareResources()
        }
    }

    class ProcessPhotoBufferCoroutine(
        private val width: Int,
        private val height: Int,
        private val buffer: ByteBuffer,
        private val viewModel: CameraViewModel
    ) {
        suspend fun run() {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // ARGB_8888 takes 4 bytes per pixel, so the buffer needs width * height * 4 bytes
            // (1080 x 1920 needs 8,294,400); a shorter buffer makes this call throw.
            bitmap.copyPixelsFromBuffer(buffer)
            // Runs before the post below, so observers get the bitmap only after processBitmap
            // returns.
            viewModel.processBitmap(bitmap)
            viewModel.photoLive.postValue(Event(bitmap))
        }
    }

    class SelectBgSeparationCoroutine(
        private val viewModel: CameraViewModel,
        private val item: MediaItem
    ) {
        suspend fun run() {
            viewModel.checkableThumbsHolder.selectForBgSeparation(item)
        }
    }

    class SetActiveAudioTrackCoroutine(
        private val viewModel: CameraViewModel,
        private val track: TrackData
    ) {
        suspend fun run() {
            viewModel.audioTrackHolder.setActiveTrack(track)
        }
    }
}
