/*
 * Drives video export on its own coroutine scope, returning Deferred results from each entry
 * point. prepare() supplies the preview picture URI, rendering and saving a frame when none is
 * given. extractFrames() builds the ExportParams, fixes each one's effects, resolution and size,
 * optionally rescales render params, and hands the list to launchExport(), which exports them one
 * after another through exportManager and adds timing and per-range details. Errors come back as
 * failed Results rather than being thrown.
 */
package app.export

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import app.draft2.MediaMetadataReader
import app.editor2.DurationHelper
import app.cache.EffectCache
import app.cache.EffectLoader
import app.watermark.EffectSettings
import app.editor2.FeatureFlags
import app.editor2.applyWatermark
import app.effect.MaskFactory
import app.effects2.CoroutineDispatchers
import app.effects2.HardwareClassProvider
import app.effects2.MediaSizeResolver
import app.effects2.Resolution
import app.export3.ExportListener
import app.export3.ExportParams
import app.export3.ExportParams2
import app.export3.ExportParamsFactory
import app.export3.ExportResult2
import app.export3.ExportOutput
import app.media2.CoverPictureSaver
import app.media2.VideoInfo
import app.ui2.getDisplayName
import app.ui2.toPx
import app.video.effectiveType
import app.video.export.FrameExporter
import com.fenriro.sdk.ve.media.y_2
import effect.timeline.VisualTimedEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class ExportDataProvider(
    private val context: Context,
    private val imageSaverHelper: CoverPictureSaver,
    private val previewOffsetMs: Long,
    private val exportManager: ExportTask,
    private val maskRendererFactory: MaskFactory,
    private val videoDecoderFactory: y_2,
    private val exportParamsProvider: ExportParamsFactory,
    private val mediaSizeResolver: MediaSizeResolver,
    private val hardwareClassProvider: HardwareClassProvider,
) : MediaExporter {

    /**
     * SupervisorJob keeps one failed async from cancelling the scope, so later calls still run;
     * each call below switches to the io dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + CoroutineDispatchers.default)

    override fun prepare(
        params: ExportParams2
    ) = scope.async(CoroutineDispatchers.io) {
        // An empty URI means no preview was supplied. A frame from the first range is rendered at
        // previewOffsetMs and saved. There is no range, no frame or no saved picture in the
        // failure case below; a failure while rendering or saving it is a failure too.
        runCatching {
        if (params.sourceUri == Uri.EMPTY) {
            params.videoRangeList.ranges.firstOrNull()?.let { firstRange ->
                FrameExporter.exportFrame(
                    context,
                    maskRendererFactory,
                    videoDecoderFactory,
                    firstRange.sourceUri,
                    params.effects,
                    previewOffsetMs,
                    params.size,
                    firstRange.drawParams,
                )?.let { bitmap ->
                    imageSaverHelper.saveBitmap(bitmap)?.let { picUri ->
                        Result.success(ExportOutput(picUri))
                    }
                }
            }
        } else {
            // A supplied URI is returned as is; nothing is rendered or saved.
            Result.success(ExportOutput(params.sourceUri))
        } ?: Result.failure(IllegalStateException("Could not load preview for export!"))
        }.getOrElse { Result.failure(it) }
    }

    override fun extractFrames(
        params: ExportParams2,
        progressListener: ExportListener?
    ): Deferred<List<ExportResult2>> = scope.async(CoroutineDispatchers.io) {
        // Each built param is adjusted on its own. The whole list is then exported in the same
        // order. A throw while building them (the watermark a licence without the export API
        // needs) is the export's failed result.
        runCatching {
        val finalParams = exportParamsProvider.buildExportParams(
            params.effects,
            params.videoRangeList,
            params.musicEffects,
            params.volume
        ).map { param ->
            val effects = if (!FeatureFlags.isOptionOneEnabled()) {
                // With the flag off, drawables of type 5 are dropped and a watermark is added with
                // 16 dp padding converted to pixels.
                param.effects.removeDrawType(5)
                    .applyWatermark(
                        watermarkBuilder = EffectCache(EffectLoader(context)),
                        alignment = EffectSettings.Config(
                            padding = 16.toPx().toInt()
                        )
                    )
            } else {
                // The rescale step below clears and refills effects.visualStack, so whatever
                // object either branch yields is changed in place.
                param.effects.copy()
            }
            // Automatic keeps its resolution and reads the first source's dimensions, Preset is
            // resolved through mediaSizeResolver, and Custom is replaced by the device's optimal
            // preset; Preset and Custom sizes use the request's aspect ratio, not the param's.
            val (resolution, size) = when (param.resolution) {
                is Resolution.Automatic -> {
                    // Stays 0x0 if the metadata reader cannot be created or there is no range.
                    var size = Size(0, 0)
                    MediaMetadataReader.open(
                        context,
                        param.videoRangeList.ranges.firstOrNull()?.sourceUri ?: Uri.EMPTY
                    )?.use {
                        // Rotation 90 or 270 swaps the sides: a 1920x1080 stream stored with
                        // rotation 90 gives Size(1080, 1920).
                        size = if (it.rotation != 90 && it.rotation != 270) {
                            Size(it.width, it.height)
                        } else {
                            Size(it.height, it.width)
                        }
                    }
                    param.resolution to size
                }

                is Resolution.Preset -> {
                    mediaSizeResolver.resolvePreset(param.resolution) to mediaSizeResolver.resolveSize(
                        param.resolution,
                        params.aspectRatio
                    )
                }

                is Resolution.Custom -> {
                    // The Custom value itself is never read; hardwareClassProvider decides the
                    // preset.
                    val preset: Resolution.Preset =
                        hardwareClassProvider.getHardwareClass().optimalResolution
                    mediaSizeResolver.resolvePreset(preset) to mediaSizeResolver.resolveSize(
                        preset,
                        params.aspectRatio
                    )
                }
            }

            // Rescaling runs only when a target preset is given and differs from the original
            // resolution; the factor is the chosen width over the target's size, so width 1920
            // against size 1280 gives f = 1.5.
            val targetPreset = params.targetPreset
            if (
                targetPreset != null
                && targetPreset != param.resolution
            ) {
                val newWidth = targetPreset.size
                val f = size.width.toFloat() / newWidth
                // The stack is snapshotted before clearing, so the loop reads the old entries
                // while refilling the live list in the same order.
                val stack = effects.visualStack.toList()
                effects.visualStack.clear()

                // Only these drawable types get their render params rescaled
                fun VisualTimedEffect.dontProcess(): Boolean =
                    drawable.type != 7 &&
                            drawable.type != 2 &&
                            drawable.type != 6 &&
                            drawable.type != 10


                stack.forEach {
                    if (it.dontProcess()) {
                        effects.visualStack.add(it)
                    } else {
                        // The value scaleEffectRenderParams returns is ignored; apply adds the
                        // provide() result itself, scaled only when its provider is an n_2.
                        effects.visualStack += it.provide().apply {
                            scaleEffectRenderParams(f)
                        }
                    }
                }
            }

            // The request's aspect ratio overrides the built param's, along with the resolution,
            // effects and size worked out above.
            param.copy(
                resolution = resolution,
                aspectRatio = params.aspectRatio,
                effects = effects,
                size = size
            )
        }
        // Awaiting inside runCatching turns an exception from any export into the single failed
        // result below.
        launchExport(finalParams, progressListener).await()
        }.getOrElse {
            // The fallback reports zero durations, the request's own size and effects, and no
            // sources.
            val info = VideoInfo(0L, 0L, params.size, params.aspectRatio.aspect, params.effects, params.musicEffects, emptyList())
            listOf(ExportResult2(Result.failure(it), info))
        }
    }

    override fun cancel() {
        // Only exportManager is told; coroutines already started on scope are not cancelled here.
        exportManager.cancel()
    }

    private fun launchExport(
        params: List<ExportParams>,
        progressListener: ExportListener?
    ) = scope.async(CoroutineDispatchers.io) {
        // map exports the params one after another in list order, all inside this one coroutine.
        params.map {
            // The timer stops after the DurationHelper is set up, so encodeTimeMs covers both;
            // elapsedRealtimeNanos keeps counting through deep sleep.
            val startNs = SystemClock.elapsedRealtimeNanos()
            val exportResult = exportManager.export(
                context,
                it,
                progressListener
            )

            val durationHelper = DurationHelper()
            durationHelper.setRanges(it.videoRangeList.ranges)

            val encodeTimeMs = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - startNs)

            // A failed export reports 0 ms of exported video; each range's type is lowercased with
            // Locale.ENGLISH so the device locale cannot change it, and its playFromMs and
            // playToMs go through getTotalPosition with the range's index.
            ExportResult2(
                exportResult,
                VideoInfo(
                    exportTaskDurationMs = encodeTimeMs,
                    exportedVideoDurationMs = exportResult.getOrNull()?.durationMs
                        ?: 0L,
                    size = it.size,
                    aspectRatio = it.aspectRatio.aspect,
                    effects = it.effects,
                    musicEffects = it.musicEffects,
                    sources = it.videoRangeList.ranges.mapIndexed { index, videoRange ->
                        VideoInfo.VideoInfoRange(
                            title = videoRange.sourceUri.getDisplayName(context),
                            type = videoRange.effectiveType.name.lowercase(Locale.ENGLISH),
                            duration = videoRange.durationMs,
                            startMs = durationHelper.getTotalPosition(index, videoRange.playFromMs.toInt()),
                            endMs = durationHelper.getTotalPosition(index, videoRange.playToMs.toInt())
                        )
                    }
                )
            )
        }
    }
}
