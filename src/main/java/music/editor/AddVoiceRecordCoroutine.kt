package music.editor

import android.net.Uri
import app.editor3.VoiceRecord
import app.effects.music.withEditorState
import app.effects2.CoroutineDispatchers
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun MusicEditorViewModel.addVoiceRecordToTrackList(voiceRecord: VoiceRecord) {
    val title = generateNextNameOf(
        "%02d",
        "vr-",
        "voice_record"
    )
    val path = voiceRecord.getVoiceRecordingFilepath()
    val file = File(path)
    // A missing recording file or unresolved size data means nothing is added.
    if (file.exists().not()) return
    val uri = Uri.fromFile(file)
    val data = musicDataExtractorProvider.resolveSize(uri, true) ?: return
    val size = musicDataExtractorProvider.getFileSize(uri)

    val start = voiceRecord.getStartPositionMs()
    val end: Long

    // A null overlap index aborts, so the record is not placed.
    val overlapIndex = getOverlapIndex(effects, start, config.minVoiceDurationMs) ?: return
    end = getTimelineStart(overlapIndex, start, size)
    // Records ending below minVoiceDurationMs are dropped without applying anything.
    if (end < config.minVoiceDurationMs) return

    val targetEffect = EditorMusicEffect(
        voiceRecord.getUuid(),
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
    ).withEditorState(editorEffectRepositoryProvider.editorState.value)

    withContext(CoroutineDispatchers.getDefault()) {
        applyEffect(targetEffect)
    }
}
