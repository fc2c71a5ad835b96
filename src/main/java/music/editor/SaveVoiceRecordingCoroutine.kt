package music.editor

import android.os.ParcelUuid

import androidx.core.net.toUri

import app.editor2.computeTimelineOffset
import app.editor3.VoiceRecord
import state.MusicEditorMessage
import app.ui.Event

import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.ve.media.b0_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType

import java.util.UUID

/**
 * Stops the recorder and checks the duration of the recorded voice over.
 *
 * In case if duration of the voice over is too low, then sends message into result events
 * and restarts recording.
 *
 * Otherwise saves the recording and adds it as a voice effect.
 */
internal suspend fun MusicEditorViewModel.saveVoiceRecordingCoroutine() {
    // The recorder is stopped before its output file and format values are read below.
    voiceRecorder.release()
    setAudioMuted(false)
    val startTimelineOffset = effectRepository.stacks.speedStack
        .computeTimelineOffset(recordingStartMs.toLong())
    val stopTimelineOffset = effectRepository.stacks.speedStack
        .computeTimelineOffset(recordingEndMs.toLong())
    // This is the timeline distance between the two positions, e.g. offsets 1200 and 4700 give
    // 3500 ms.
    val durationMs = stopTimelineOffset - startTimelineOffset
    // A short take adds no effect and leaves pendingRecording unchanged.
    if (durationMs < musicEditorConfig.minVoiceRecordingMs) {
        messageEvent.postValue(Event(MusicEditorMessage.NotEnoughTimeForRecording))
        launchVoiceRecording()
    } else {
        val voiceRecord = voiceRecorder.file

        // This is set just before the let below, so that block always runs on this path.
        pendingRecording = VoiceRecord(
            id = ParcelUuid(UUID.randomUUID()),
            startPositionMs = recordingStartMs.toLong(),
            stopPositionMs = recordingEndMs.toLong(),
            voiceRecordingFilepath = voiceRecord.absolutePath
        )

        b0_2.b(
            voiceRecord,
            voiceRecorder.width,
            voiceRecorder.frameCount,
            16
        )

        pendingRecording?.let {
            // durationMs is passed in three positions, and the start comes from the recorded start
            // position.
            val musicEffect = EditorMusicEffect(
                it.id,
                voiceRecord.toUri(),
                durationMs,
                0,
                it.startPositionMs,
                1f,
                0,
                voiceRecord.toUri(),
                durationMs,
                null,
                l_2.c.a(),
                "",
                durationMs,
                null,
                MusicEffectType.VOICE
            )
            effectRepository.addItem(musicEffect)
        }
    }
}
