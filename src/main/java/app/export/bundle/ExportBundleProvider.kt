/*
 * Builds, on an IO-dispatched coroutine, the bundle handed to export: the caller's input
 * parcelable goes next to an output bundle with three summaries of the editing session. Each
 * summary reads the session file from the EditorSession again. The analytics JSON combines video
 * info, camera effects and post-processing effect names. The pixelate JSON turns blur geometry
 * into frame-relative percentages, and the audio array holds parcelable music entries. Both the
 * effect-name and pixelate paths match timeline effects from VideoInfo to serialized session
 * effects by uuid.
 */
package app.export.bundle

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.bundleOf
import app.draft2.EffectKeys
import app.draft2.EffectsStore
import app.effects2.CoroutineDispatchers
import app.export3.BundleProvider
import app.json.EditorSession
import app.json.SessionJsonSerializer
import app.media2.VideoInfo
import app.ui2.TimeUtils
import com.fenriro.sdk.core.effects.RenderParamsEffect
import com.fenriro.sdk.core.effects.TranscribeResponse
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timeline.EffectStacks
import effect.timeline.VisualTimedEffect
import effects.EffectRegistry
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

class ExportBundleProvider(
    private val sessionHelper: EditorSession,
    private val sessionSerializer: EffectsStore
) : BundleProvider {

    /**
     * Every bundle is built on this scope with the IO dispatcher, so the session file reads in the
     * helpers run off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(CoroutineDispatchers.io)

    /**
     * Returns at once; the Deferred completes with an outer bundle whose "export_output" entry
     * holds the analytics, audio and pixelate values, and an exception thrown by any helper is
     * rethrown by await.
     */
    override fun createBundleAsync(
        inputData: Parcelable?,
        videosInfo: List<VideoInfo>
    ): Deferred<Bundle> = scope.async {
        val output = Bundle().apply {
            putString("analytics", analyticsJson(videosInfo))
            putParcelableArray("audio", audioEffects().toTypedArray())
            putString("pixelate", pixelateJson(videosInfo))
        }
        bundleOf(
            "export_input" to inputData,
            "export_output" to output
        )
    }

    private fun analyticsJson(videosInfo: List<VideoInfo>): String {
        // Object effects are read once and reused for every video when collecting effect names.
        val objectEffects = SessionJsonSerializer.readEffects(sessionHelper.file)
            .filterIsInstance<SerializableFenneNorParams>()
        // JSONObject wraps the sets and lists as JSON arrays and each source map as a nested
        // object; the duration uses only the first video and is 0 for an empty list, and
        // video_count counts sources de-duplicated across all videos.
        val data = JSONObject(
            mapOf(
                "video_duration" to TimeUtils.longMillisToSeconds(videosInfo.firstOrNull()?.exportedVideoDurationMs ?: 0L),
                "video_resolutions" to videosInfo.map(VideoInfo::size).map(Any::toString).toSet(),
                "camera_effects" to sessionSerializer.deserializeCameraEffects().toSet(),
                "post_processing_effects" to (
                    videosInfo
                        .map { collectEffectNames(it.effects, objectEffects) }
                        .flatten()
                ).toSet(),
                "video_count" to videosInfo.flatMap(VideoInfo::sources).toSet().size,
                "video_sources" to videosInfo.flatMap(VideoInfo::sources).toSet()
                    .map {
                        mapOf(
                            "title" to it.title,
                            "type" to it.type,
                            "duration" to it.duration,
                            "startTime" to TimeUtils.intMillisToSeconds(it.startMs),
                            "endTime" to TimeUtils.intMillisToSeconds(it.endMs),
                        )
                    }
            )
        )
        return data.toString()
    }

    /**
     * For every video, each blur effect from the session is matched by uuid to a visual timed
     * effect; it is skipped unless its provider is a TranscribeResponse with non-null render
     * params.
     */
    private fun pixelateJson(videosInfo: List<VideoInfo>): String {
        val effects = SessionJsonSerializer.readBlurEffects(sessionHelper.file)
        val result = videosInfo
            .flatMap { videoInfo ->
                effects.mapNotNull { effect ->
                    val pixelateEffect = (videoInfo.effects.findByUuid(effect.uuid.uuid) as? VisualTimedEffect)
                        ?.drawable
                        ?.let { it as RenderParamsEffect }
                        ?.takeIf { it.renderParamsProvider is TranscribeResponse }
                        ?: return@mapNotNull null
                    val provider = pixelateEffect.renderParamsProvider as TranscribeResponse
                    if (provider.renderParams == null) return@mapNotNull null
                    val buffer = requireNotNull(provider.renderParams)
                    // The whole buffer is copied into a flat float array; the left-top corner is
                    // the pair at indexes 0 and 1, and the right-bottom corner the pair at 6 and
                    // 7.
                    val rect = FloatArray(buffer.capacity())
                    buffer.get(rect)
                    // Leave the shared buffer readable from its start
                    buffer.rewind()
                    val leftTop = rect[0] to rect[1]
                    val rightBottom = rect[6] to rect[7]
                    val videoHeight = videoInfo.size.height.toFloat()
                    val videoWidth = videoInfo.size.width.toFloat()
                    // Example: corners (100, 50) and (300, 150) on a 1920x1080 frame give size
                    // 200x100, center (200, 100) and longestSide 1920.
                    val rectWidth = rightBottom.first - leftTop.first
                    val rectHeight = rightBottom.second - leftTop.second
                    val centerPoint = (leftTop.first + rectWidth / 2 to leftTop.second + rectHeight / 2)
                    val longestSide = max(videoWidth, videoHeight)
                    // Center and radius are reported as percentages of the video frame
                    val relativeRadius = when {
                        // With the example, a rectangle gives 200 / 1920 / 2 * 100 ≈ 5.21, a
                        // circle gives hypot(200, 200) / 1920 * 100 ≈ 14.73, and any other shape
                        // gives 0.
                        FenneNor.BlurEffect.ShapeType.isRectangle(effect.type) ->
                            max(rectWidth, rectHeight) / longestSide / 2f
                        FenneNor.BlurEffect.ShapeType.isCircle(effect.type) ->
                            max(rectWidth, rectHeight).toDouble().let { hypot(it, it) }.toFloat() / longestSide
                        else -> 0f
                    } * 100f
                    // Each axis is scaled by its own frame size, so the example center becomes
                    // about (10.42, 9.26), while the radius uses the longest side.
                    val relativeCenterPoint =
                        (centerPoint.first / videoWidth * 100f) to (centerPoint.second / videoHeight * 100f)
                    // The end time is the timeline start plus the effect duration, both in
                    // milliseconds.
                    FenneNorAnalytics(
                        uuid = effect.uuid.toString(),
                        shapeType = effect.type,
                        startTime = effect.startOnTimelineMs,
                        endTime = effect.startOnTimelineMs + effect.effectDurationMs,
                        effectShape = FenneNorAnalytics.EffectShape(
                            relativeX = relativeCenterPoint.first,
                            relativeY = relativeCenterPoint.second,
                            frameWidth = videoWidth,
                            frameHeight = videoHeight,
                            radius = relativeRadius
                        )
                    )
                }
            }
            .map(FenneNorAnalyticsSerializer::toJson)
        // Each analytics object is serialized on its own and then collected into one JSON array
        // string, empty when nothing matched.
        return JSONArray().apply { result.forEach { put(it) } }.toString()
    }

    /**
     * Builds one parcelable entry per music effect in the session file, in file order.
     */
    private fun audioEffects(): List<MusicEffectExportData> =
        SessionJsonSerializer.readMusicEffects(sessionHelper.file)
            .map { MusicEffectExportData(it.sourceTitle, it.type, it.sourceUri) }

    // Maps each timed effect to its analytics key by drawable type; object effects are looked up in the session
    private fun collectEffectNames(
        stacks: EffectStacks,
        objectEffects: List<SerializableFenneNorParams>
    ): List<String> =
        (stacks.visualStack + stacks.speedStack).mapNotNull { timedEffect ->
            when (timedEffect.drawable.type) {
                // The key comes from the cache key's file name without its extension; for example
                // "/cache/warm.png" gives "warm".
                0 -> EffectKeys.colorKey(
                    File((timedEffect as VisualTimedEffect).drawable.cacheKey).nameWithoutExtension
                )
                // The effect id is looked up by the drawable's simple class name, and the effect
                // is dropped when no id matches.
                1 -> EffectKeys.fxKey(
                    EffectRegistry.findEffectIdForSimpleName(timedEffect.drawable::class.java.simpleName)
                        ?: return@mapNotNull null
                )
                // The drawable's uuid must match a serialized object effect. Text yields a text
                // key from its text, Sticker yields a gif key from its title, and other variants
                // or unmatched uuids are dropped.
                2, 7, 10 -> {
                    when (
                        val effect = objectEffects.find {
                            it.uuid.uuid == timedEffect.drawable.uuid
                        } ?: return@mapNotNull null
                    ) {
                        is SerializableFenneNorParams.Text -> EffectKeys.textKey(effect.textParams.text)
                        is SerializableFenneNorParams.Sticker -> EffectKeys.gifKey(effect.title)
                        else -> null
                    }
                }
                3 -> EffectKeys.transitionKey(
                    EffectRegistry.findEffectIdForSimpleName(timedEffect.drawable::class.java.simpleName)
                        ?: return@mapNotNull null
                )
                // The mask drawable's own name is used as the key as it is.
                4 -> ((timedEffect as VisualTimedEffect).drawable as MaskDrawable).name
                8 -> EffectKeys.timeKey(
                    EffectRegistry.findEffectIdForSimpleName(timedEffect.drawable::class.java.simpleName)
                        ?: return@mapNotNull null
                )
                else -> null
            }
        }
}
