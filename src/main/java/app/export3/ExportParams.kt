/*
 * Holds the settings for one export run and assembles them through a chaining builder. Callers set
 * effects, ranges, file name and destination on ExportParams.Builder, then call build, which
 * checks the required values and copies them into an immutable ExportParams.
 */
package app.export3

import android.net.Uri
import android.util.Size
import app.effects2.Resolution
import app.music.MusicEffect
import app.video.VideoRangeList
import app.video.export.GifMaker
import com.fenriro.sdk.core.AspectRatio
import effect.timeline.EffectStacks
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Immutable settings for one export; fileExt and useHevcIfPossible fall back to their defaults
 * when not passed.
 */
data class ExportParams(
    val resolution: Resolution,
    val aspectRatio: AspectRatio,
    val effects: EffectStacks,
    val videoRangeList: VideoRangeList,
    val debugEnabled: Boolean,
    val destDir: File,
    val fileExt: String = ".mp4",
    val fileName: String,
    val volumeVideo: Float,
    val musicEffects: List<MusicEffect>,
    val extraAudioFile: Uri,
    val interactivePreviewParams: GifMaker.Params?,
    val size: Size,
    val useHevcIfPossible: Boolean = true
) {

    /**
     * Mutable collector for ExportParams; resolution, interactivePreviewParams, size and
     * useHevcIfPossible have no setter and can only come through the constructor, and any field
     * left unset keeps the default shown here.
     */
    data class Builder(
        private var resolution: Resolution = Resolution.Custom,
        private var debugEnabled: Boolean = false,
        private var effects: EffectStacks? = null,
        private var videoRangeList: VideoRangeList? = null,
        private var fileName: String? = null,
        private var destDir: File? = null,
        private var volumeVideo: Float = 1F,
        private var musicEffects: List<MusicEffect> = emptyList(),
        private var extraAudioFile: Uri = Uri.EMPTY,
        private var interactivePreviewParams: GifMaker.Params? = null,
        private var size: Size = Size(0,0),
        private var useHevcIfPossible: Boolean = true
    ) {
        /**
         * Each setter assigns inside let and returns the builder itself, so calls can be chained
         * before build.
         */
        fun setDebugEnabled(debugEnabled: Boolean) = let { this.debugEnabled = debugEnabled; this }
        fun setEffects(effects: EffectStacks) = let { this.effects = effects; this }
        fun setVideoRangeList(videoRangeList: VideoRangeList) =
            let { this.videoRangeList = videoRangeList; this }

        fun setFileName(fileName: String) = let { this.fileName = fileName; this }
        fun setDestDir(destDir: File) = let { this.destDir = destDir; this }

        // Clamps the volume to [0, 1]
        fun setVolumeAudio(volumeAudio: Float) = let {
            // The result is stored in volumeVideo; for example 1.5 becomes 1.0 and -0.2 becomes
            // 0.0.
            this.volumeVideo = min(max(0.0F, volumeAudio), 1.0F); this
        }

        fun setMusicEffects(musicEffects: List<MusicEffect>) =
            let { this.musicEffects = musicEffects; this }

        fun setExtraAudioTrack(extraAudioTrack: Uri) =
            let { this.extraAudioFile = extraAudioTrack; this }

        /**
         * Required values are checked in the order effects, videoRangeList, fileName, destDir, so
         * only the first missing one is named in the IllegalArgumentException.
         */
        fun build(): ExportParams {
            // Every built ExportParams gets this zero aspect ratio; the builder has no field for
            // it.
            val aspectRatio = AspectRatio(0.0)
            val effects = effects ?: throw IllegalArgumentException("'effects' must be set!")
            val videoRangeList =
                videoRangeList ?: throw IllegalArgumentException("'videoRanges' must be set!")
            val fileName = fileName ?: throw IllegalArgumentException("'fileName' must be set!")
            val destDir = destDir ?: throw IllegalArgumentException("'destDir' must be set!")
            // fileExt is not passed, so every built instance uses the ".mp4" default.
            return ExportParams(
                resolution = resolution,
                aspectRatio = aspectRatio,
                effects = effects,
                videoRangeList = videoRangeList,
                debugEnabled = debugEnabled,
                destDir = destDir,
                fileName = fileName,
                volumeVideo = volumeVideo,
                musicEffects = musicEffects,
                extraAudioFile = extraAudioFile,
                interactivePreviewParams = interactivePreviewParams,
                size = size,
                useHevcIfPossible = useHevcIfPossible
            )
        }
    }
}
