/*
 * Runs one export through a fresh ExportTask2 session and retries on decode or encode failure
 * before building an ExportVideo result. export builds the destination Uri, picks the first
 * CodecConfig and calls exportWithRetry. On success it may render a GIF preview and reads the
 * duration back from the written file. Each attempt calls renewSession, so cancel always reaches
 * the session now running, and Exceptions thrown inside export come back as Result.failure.
 */
package app.export

import android.content.Context
import android.net.Uri
import android.util.Log
import app.editor2.FeatureFlags
import app.errors.DecodeException
import app.errors.EncoderException
import app.errors.ExportException
import app.export3.ExportListener
import app.export3.ExportVideo
import app.export3.ExportParams
import app.media.CodecConfig
import app.media.RecordingParams
import app.media.MediaDurationProvider
import app.effect.MaskFactory
import app.video.export.GifMaker
import com.fenriro.sdk.ve.media.y_2

/**
 * Proxy class for [ExportTask2], that does handle export config fallback
 * on [app.errors.EncoderException] or [app.errors.DecodeException] exceptions.
 */
internal class ExportTask(
    private val videoDecoderFactory: y_2,
    private val maskFactory: MaskFactory,
    private val gifMaker: GifMaker,
    private val videoDurationExtractor: MediaDurationProvider
) {
    /**
     * Volatile so that cancel, called on another thread, sees the session that renewSession stored
     * most recently.
     */
    @Volatile
    private var exportTask: ExportTask2? = null

    /**
     * Waits on the previous session before dropping it, and stores the new one before returning
     * it, so the cancel call targets the current attempt.
     */
    private fun renewSession(): ExportTask2 {
        exportTask?.waitUntilDone()
        exportTask = null
        return ExportTask2().also { exportTask = it }
    }

    @Throws(ExportException::class, InterruptedException::class)
    private fun exportWithRetry(
        context: Context,
        codecConfig: CodecConfig,
        params: ExportParams,
        uri: Uri,
        listener: ExportListener?,
        isRetry: Boolean
    ) {
        // Retries happen by recursion, and encoder fallbacks pass isRetry through unchanged, so
        // one decode retry is shared across all codec changes in a call.
        try {
            val exportSession = renewSession()
            exportSession.export(
                context = context,
                progressListener = listener,
                videoDecoderFactory = videoDecoderFactory,
                maskFactory = maskFactory,
                resultFilePath = uri.toString(),
                params = params.copy(useHevcIfPossible = codecConfig == CodecConfig.HEVC),
                if (codecConfig == CodecConfig.BASELINE) {
                    // Only BASELINE passes an explicit format, built from the size and the highest
                    // range speed; maxOf throws NoSuchElementException on an empty range list, and
                    // export catches it as a failure.
                    RecordingParams.createFallbackVideoFormat(false, params.size, params.videoRangeList.ranges.maxOf { it.speed })
                } else null,
                isRetry
            )
        } catch (decodeException: DecodeException) {
            Log.w(TAG, "Export error while decoding. Reason: ", decodeException.cause)

            // A DecodeException is retried once, with isRetry set to true. After that retry, a
            // further DecodeException fails the export.
            if (isRetry.not()) {
                Log.d(TAG, "Restart export!")
                exportWithRetry(context, codecConfig, params, uri, listener, true)
            } else throw decodeException
        } catch (encodeException: EncoderException) {
            Log.w(TAG,"Export error while encoding. Codec = $codecConfig", encodeException.cause)

            val fallbackCodecConfig = CodecConfig.fallback(codecConfig)

            // A fallback equal to the current config means no further config is left, which ends
            // the recursion with the original exception.
            if (fallbackCodecConfig != codecConfig) {
                Log.d(TAG, "Restart export with configuration = $fallbackCodecConfig")
                exportWithRetry(context, fallbackCodecConfig, params, uri, listener, isRetry)
            } else throw encodeException
        }
    }

    fun export(
        context: Context,
        params: ExportParams,
        listener: ExportListener?
    ): Result<ExportVideo> {
        try {
            // For example, destDir "/out", fileName "clip" and fileExt ".mp4" give the path
            // /out/clip.mp4.
            val uri = Uri.parse(params.destDir.toString()).buildUpon().appendPath(params.fileName + params.fileExt).build()
            val codecConfig = CodecConfig.create(params.useHevcIfPossible)
            exportWithRetry(context, codecConfig, params, uri, listener, isRetry = false)

            val interactivePreviewParams = params.interactivePreviewParams
            // The preview is Uri.EMPTY both when no preview was requested and when the GIF file
            // was not created.
            val interactivePreviewUri = if (interactivePreviewParams != null) {
                gifMaker.makeGif(uri.toString(), interactivePreviewParams)
                val file = interactivePreviewParams.destFile

                if (file.exists()) {
                    Uri.fromFile(file)
                } else {
                    Uri.EMPTY
                }
            } else {
                Uri.EMPTY
            }
            val width = params.size.width
            val height = params.size.height
            // The duration is measured from the exported file, not taken from params.
            val durationUs = videoDurationExtractor.getDurationUs(context, uri, null)
            val result = ExportVideo(
                media = uri,
                width = width,
                height = height,
                extraAudioFile = params.extraAudioFile,
                interactivePreviewFile = interactivePreviewUri,
                durationUs = durationUs
            )
            return Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error while exporting media", e)
            return Result.failure(e)
        }
    }

    fun cancel() {
        // This is a no-op before the first export, because no session exists yet.
        exportTask?.cancel()
    }

    private companion object {
        const val TAG = "ExportTask"
    }

    /**
     * The check only logs a warning, and construction and export go on either way.
     */
    init {
        if (!FeatureFlags.isOptionOneEnabled()) {
            Log.w("EditorLicense", "License token does not support Export API!")
        }
    }
}
