/*
 * Adds a recorded voice clip as a VOICE effect at its recorded start position. It checks the file
 * exists and reads its data and size. It then finds a slot, limits the end to the free span, and
 * stores the effect on the default dispatcher.
 */
package music.editor

import android.net.Uri
import app.editor3.VoiceRecord
import domain.adjustToVideo
import app.effects2.CoroutineDispatchers
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun MusicEditorViewModel.addVoiceRecordToTrackList(voiceRecord: VoiceRecord) {
    // The title comes from generateNextName with a zero-padded two-digit number format.
    val title = generateNextName(
        "%02d",
        "vr-",
        "voice_record"
    )
    val path = voiceRecord.voiceRecordingFilepath
    val file = File(path)
    // A missing recording file ends the call without adding anything.
    if (file.exists().not()) return
    val uri = Uri.fromFile(file)
    // A null result also aborts; otherwise it is kept as the effect's data.
    val data = musicDataExtractor.resolveSize(uri, true) ?: return
    val size = musicDataExtractor.getFileSize(uri)

    val start = voiceRecord.startPositionMs
    val end: Long

    // No slot at the start position means the recording is discarded.
    val overlapIndex = findLatestOverlappingIndex(effects, start, musicEditorConfig.minVoiceRecordingMs) ?: return
    end = calcAvailableDuration(overlapIndex, start, size)
    if (end < musicEditorConfig.minVoiceRecordingMs) return

    // The fourth argument is 0L where tracks pass their fromMs.
    val targetEffect = EditorMusicEffect(
        voiceRecord.id,
        uri,
        end,
        0L,
        start,
        1f,
        overlapIndex,
        uri,
        end,
        null,
        l_2.c.a(),
        title,
        size,
        data,
        MusicEffectType.VOICE
    ).adjustToVideo(videoDurationMs)

    withContext(CoroutineDispatchers.default) {
        restoreEffect(targetEffect)
    }
}
