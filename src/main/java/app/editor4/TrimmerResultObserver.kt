/*
 * Observes export events from the video trimmer and passes each one to an overridable hook. The
 * content comes from getContentIfNotHandled, and when that is null only a warning is logged. A
 * failure reason is first mapped to a Failure whose message is localized and can include the
 * minimum and maximum durations in seconds. Every hook does nothing unless a subclass overrides
 * it.
 */
package app.editor4

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import app.json.EffectArgumentException
import app.json.EffectIoException
import app.json.InvalidArgumentError
import app.json.InvalidEffectException
import app.picker.ui.VideoTrimmerViewModel
import app.resources.R.string as ShareStrings
import app.ui.Event
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

open class TrimmerResultObserver(
    context: Context,
    private val minVideoDurationMs: Long,
    private val maxVideoDurationMs: Long,
) : Observer<Event<VideoTrimmerViewModel.ExportResult?>?> {
    /**
     * Held weakly so the observer does not keep the context alive; once it is collected, every
     * mapped message is null.
     */
    private val contextRef = WeakReference(context)

    private fun mapErrorToFailure(throwable: Exception): Failure {
        val context = contextRef.get()
        // Durations are passed as truncated seconds, so 1500 ms and 60000 ms become 1 and 60;
        // InvalidArgumentError gets no message.
        val errorMessage = when (throwable) {
            is EffectIoException -> context?.getString(ShareStrings.ioErrorMessage)
            is EffectArgumentException -> context?.getString(
                ShareStrings.durationOutOfRangeMessage,
                TimeUnit.MILLISECONDS.toSeconds(minVideoDurationMs),
                TimeUnit.MILLISECONDS.toSeconds(maxVideoDurationMs),
            )
            is InvalidEffectException -> context?.getString(
                ShareStrings.invalidEffectMessage,
                TimeUnit.MILLISECONDS.toSeconds(minVideoDurationMs),
            )
            is InvalidArgumentError -> null
            else -> context?.getString(ShareStrings.unknownErrorMessage)
        }
        // The message can be null, both for InvalidArgumentError and when the context is gone.
        return Failure(errorMessage)
    }

    override fun onChanged(value: Event<VideoTrimmerViewModel.ExportResult?>?) {
        when (val exportResult = value?.getContentIfNotHandled()) {
            is VideoTrimmerViewModel.ExportResult.Success -> {
                onProgress(exportResult)
            }
            is VideoTrimmerViewModel.ExportResult.Started -> {
                onSuccess()
            }
            is VideoTrimmerViewModel.ExportResult.Failure -> {
                onFailure(mapErrorToFailure(exportResult.reason))
            }
            null -> {
                Log.w("TrimmerResultObserver", "Unhandled state - null")
            }
        }
    }

    /**
     * Subclasses override only the outcomes they need to handle.
     */
    open fun onFailure(failure: Failure) {}
    open fun onSuccess() {}
    open fun onProgress(successResult: VideoTrimmerViewModel.ExportResult.Success) {}

    companion object {

    }

    data class Failure(
        val message: String?,
    )
}
