/*
 * Turns analytics events into flat parameter maps. Only ExportFinished yields data here; every
 * other event maps to an empty map. The export branch summarises the exported videos through the
 * private counters and the aspect lookup, then appends the SDK info map. CameraEffectsEventMapper
 * calls this version and adds its own keys.
 */
package editor.analytics

import analytics.AnalyticsTracker
import analytics.Event
import app.aspects.AspectsProvider
import app.effects.media.RecordingType
import app.media2.VideoInfo
import app.media2.countUniqueEffects
import app.media2.countUniqueEffectsOfType
import app.ui2.TimeUtils
import com.fenriro.sdk.ve.data.EditorAspectSettings
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import app.sdkinfo.buildVideoEditorSdkInfo
import kotlin.math.abs

abstract class BaseEventMapper(private val aspectsProvider: AspectsProvider) : AnalyticsTracker.EventMapper {

    // Effect types are passed as their numeric ids
    private fun countPptEffects(videoList: List<VideoInfo>) = mapOf(
        "visual" to videoList.countUniqueEffectsOfType(1),
        "speed" to videoList.countUniqueEffects(),
        "mask" to videoList.countUniqueEffectsOfType(4),
        "color" to videoList.countUniqueEffectsOfType(0),
        "text" to videoList.countUniqueEffectsOfType(7),
        "sticker" to videoList.countUniqueEffectsOfType(2),
        "blur" to videoList.countUniqueEffectsOfType(6),
    )

    /**
     * Counts distinct sources per recording type across all videos, deduplicating by title (audio
     * by sourceUri), so a clip reused in two videos counts once. Slideshow merges both slideshow
     * recording types into one count.
     */
    private fun countSourcesByType(videoList: List<VideoInfo>) = mapOf(
        "camera" to videoList.flatMap { it.getSourcesOfType(RecordingType.CAMERA) }
            .distinctBy { it.title }.size,
        "gallery" to videoList.flatMap { it.getSourcesOfType(RecordingType.GALLERY) }
            .distinctBy { it.title }.size,
        "pip" to videoList.flatMap { it.getSourcesOfType(RecordingType.PIP) }
            .distinctBy { it.title }.size,
        "slideshow" to videoList.flatMap {
            it.getSourcesOfTypes(RecordingType.SLIDESHOW, RecordingType.CAMERA_SLIDESHOW)
        }.distinctBy { it.title }.size,
        "audio" to videoList.flatMap { it.musicEffects }
            .distinctBy { it.sourceUri }.size,
    )

    private fun findAspectName(aspect: Double): String? {
        // Takes the first provided aspect whose ratio is within 0.00001 of the input, so float
        // rounding still matches, e.g. 1.7777778 against 1.77777777.
        val aspectSettings: AspectSettings? = aspectsProvider.getAspects()
            .find { abs(it.aspectRatio.aspect - aspect) < 0.00001 }

        // No match, or a matched setting outside these five subtypes, yields null.
        return when (aspectSettings) {
            is EditorAspectSettings.Original -> "original"
            is EditorAspectSettings._16_9 -> "16x9"
            is EditorAspectSettings._4_3 -> "4x3"
            is EditorAspectSettings._4_5 -> "4x5"
            is EditorAspectSettings._9_16 -> "9x16"
            else -> null
        }
    }

    override fun map(event: Event): Map<String, Any?> {
        return when (event) {
            is ExportEvent.ExportFinished -> {
                val videoList = event.info

                // The first video whose ratio resolves to a known name wins; the result is null
                // when the list is empty or no ratio resolves.
                val aspectRatio = videoList.mapNotNull {
                    findAspectName(it.aspectRatio)
                }.firstOrNull()

                // export_duration sums exportTaskDurationMs over all videos, while video_duration
                // uses only the first video and falls back to 0 for an empty list. Keys from
                // buildVideoEditorSdkInfo sit on the right of +, so they replace same-named keys
                // here.
                mapOf(
                    "export_success" to event.exportSuccess,
                    "aspect_ratio" to aspectRatio,
                    "video_resolutions" to videoList.map { it.size.toString() }.toList(),
                    "ppt_effects" to countPptEffects(videoList),
                    "sources" to countSourcesByType(videoList),
                    "export_duration" to TimeUtils.longMillisToSeconds(
                        videoList.fold(0L) { acc, videoInfo ->
                            acc + videoInfo.exportTaskDurationMs
                        }
                    ),
                    "video_duration" to TimeUtils.longMillisToSeconds(
                        videoList.firstOrNull()?.exportedVideoDurationMs ?: 0L
                    ),
                    "video_count" to videoList.size,
                ) + buildVideoEditorSdkInfo()
            }

            else -> emptyMap()
        }
    }

    protected companion object
}
