/*
 * Creates and starts the audio thread for an export. It shifts each video audio's start by the
 * speed effects and mixes those tracks with the music effects. It joins filters built from the
 * shifted video audios with fade params built from the music effects into one parameter list.
 */
package app.export

import android.content.Context
import app.music.MusicEffect
import app.editor2.computeTimelineOffset
import app.media.encoding.AudioExportThread
import app.media.encoding.AudioThreadFactory
import com.fenriro.sdk.ve.media.buildAudioFilters
import com.fenriro.sdk.ve.media.buildFadeParams
import effect.timeline.SpeedTimedEffect

internal class MediaExportFactory(
    private val context: Context,
    private val audioEffects: List<MusicEffect>,
    private val videoAudios: List<ExportAudioSource>,
    private val speedEffects: Iterable<SpeedTimedEffect>
) : AudioThreadFactory {

    override fun createAudioThread(
        audioEncoder: AudioExportThread.BufferEncoder,
        listener: AudioExportThread.AudioEncoderListener
    ): AudioExportThread {
        // Map each video audio's start position onto the timeline as changed by speed effects
        val adjustedVideoAudios = videoAudios.map { audio ->
            val offset = speedEffects.computeTimelineOffset(audio.startOnTimelineMs)
            audio.copy(startOnTimelineMs = offset)
        }
        // Music effects come first in the mixed list, followed by the time-shifted video audios.
        val audios = audioEffects + adjustedVideoAudios
        val videoAudioFilters = adjustedVideoAudios.buildAudioFilters(speedEffects)
        val speedParams = audioEffects.buildFadeParams()
        // Despite its name, speedParams holds fade params from the music effects, while the
        // speed-based filters come from the video audios.
        val mergedParams = videoAudioFilters + speedParams
        // The thread is started before it is returned, so the caller receives a running thread.
        val audioExportThread = ExportAudioThread(
            context,
            audios,
            audioEncoder,
            listener,
            mergedParams
        ).also { it.start() }
        return audioExportThread
    }
}
