package app.camera2

import android.app.Application
import android.net.Uri
import androidx.arch.core.util.Function
import app.draft2.FileValidationResult
import app.draft2.TrackData
import app.effects.media.BackgroundEffectProvider
import app.effects.media.BackgroundSource
import app.effects.media.RecordingType
import app.media3.MediaItem
import app.media3.VideoMediaItem
import app.ui.Event
import camera.capture.RecordedVideoInfo
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import gallery.InvalidFileException
import java.io.IOException
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class CameraViewModel {

    private class BooleanResultMapper<I, O> : Function<Boolean, Event<Boolean>> {
        override fun apply(input: Boolean): Event<Boolean> = Event(input)
    }

    /**
     * Each assignment recomputes maxDurationOverride from the new track's duration, so the
     * override always follows the current track.
     */
    private inner class VideoFileProperty(initialValue: TrackData?, private val application: Application) : ObservableProperty<TrackData?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: TrackData?, newValue: TrackData?) {
            val videoDuration = when (newValue) {
                // Clearing the track resets the override to 0 without posting an error.
                null -> 0L
                else ->
                    try {
                        audioDurationExtractor.getDuration(newValue.localUri.path.toString())
                    } catch (e: IOException) {
                        0L
                    } catch (e: IllegalArgumentException) {
                        0L
                    }.also {
                        // a zero duration means the file could not be read
                        if (it == 0L) {
                            exceptionEvent.postValue(Event(Exception(application.getString(app.ui.main.R.string.camera_video_load_error_unknown_format))))
                        }
                    }
            }

            // A value of 0 is written here both when the track is cleared and when it cannot be
            // read.
            maxDurationOverride = videoDuration
        }
    }

    private suspend fun startVideoRecordingCoroutine() {
        val audioVideoEffectProvider = effectsLive.value ?: return
        // The stop time is only taken from an enabled effect; otherwise the previous
        // pendingStopTime stays.
        if (audioVideoEffectProvider.effectInfo.isEnabled()) {
            this@CameraViewModel.pendingStopTime = audioVideoEffectProvider.effectInfo.stopTime()
        }

        arEffectHandler.invokePlayerMethod(audioVideoEffectProvider.onResume(mapArEffectAction(audioVideoEffectProvider)))
    }

    private fun applyLutEffectCoroutine(filePath: String) {
        arEffectHandler.setMaskPath(filePath)
    }

    private suspend fun stopVideoRecordingCoroutine() {
        val effectProvider = effectsLive.value ?: return
        arEffectHandler.invokePlayerMethod(effectProvider.onPause(mapArEffectAction(effectProvider)))
    }

    private fun applyLutEffectIntensityCoroutine(value: Float) {
        arEffectHandler.setIntensity(value)
    }

    private suspend fun toggleBgSeparationCoroutine(item: MediaItem) {
        // Only video items are validated; any other item, or a valid video, is toggled directly.
        if (item is VideoMediaItem && videoValidator.validate(item.sourceUri) != FileValidationResult.VALID_FILE) {
            exceptionEvent.value = Event(InvalidFileException())
        } else {
            checkableThumbsHolder.toggle(item)
        }
    }

    private fun applyMaskEffectCoroutine(maskEffect: ArEffect?) {
        arEffectHandler.selectEffect(maskEffect)
    }

    private suspend fun applySelectedBackgroundCoroutine(item: MediaItem) {
        val bg = effectsLive.value
        if (bg != null && bg is BackgroundEffectProvider) {
            val backgroundInfo = bg.onActivate(BackgroundSource.BackgroundFile(item))

            // Prevents a result for an older item from replacing the background of a newer
            // selection.
            if (selectedGalleryResource == item) { // only if the item is still the selected one
                arEffectHandler.invokePlayerMethod(backgroundInfo)
            }
        }
    }

    private fun videoRecordingFinishedCoroutine(
        videoInfo: RecordedVideoInfo,
        thumbnailUri: Uri?
    ) {
        // A PiP uri on the predefined track decides both the isPip flag and the recording type.
        val isPip = predefinedPipTrack?.pictureInPictureParams?.uri != null
        cameraSessionHelper.onVideoRecorded(
            Uri.fromFile(videoInfo.videoSource),
            tracksSnapshot,
            isPip,
            if (isPip) {
                RecordingType.PIP
            } else {
                RecordingType.CAMERA
            },
            videoInfo.containsAudio,
            thumbnailUri
        )
    }

    private fun updateCurrentSession() {
        galleryRequestLive.value = Event(cameraSessionHelper.getCurrentSession())
    }

    private fun cancelBeautyEffectCoroutine() {
        arEffectHandler.resetIfDefault()
    }

    private fun cancelLutCoroutine() {
        arEffectHandler.clearMask()
    }

    private fun cancelMaskCoroutine() {
        arEffectHandler.resetEffect()
    }

}
