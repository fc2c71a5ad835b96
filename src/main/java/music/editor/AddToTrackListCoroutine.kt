/*
 * Places a chosen audio track on the timeline at the current playback position. It finds where the
 * track may go among existing effects and sizes it to the free span, or to its own set duration.
 * It then builds a TRACK effect fitted to the video and selects it. The effect is stored on the
 * default dispatcher, then replaced by a copy carrying wave data.
 */
package music.editor

import android.os.ParcelUuid
import domain.adjustToVideo
import app.effects2.CoroutineDispatchers
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import kotlinx.coroutines.withContext
import app.draft2.TrackData
import java.util.UUID

internal suspend fun MusicEditorViewModel.addToTrackListCoroutine(audio: TrackData) {
    // With no position published yet, the track starts at 0 ms.
    val position = getPositionLive().value ?: 0

    val size = musicDataExtractor.getFileSize(audio.localUri)

    val from = position.toLong()
    // A null index means no slot is found, so nothing is added or selected.
    val overlapIdx = findLatestOverlappingIndex(effects, from, musicEditorConfig.minAudioDurationMs) ?: return
    val alreadyExist = effects.find { it.uuid.uuid == audio.id }
    // A second copy of a track already present gets a fresh random uuid, so no two effects share
    // one.
    val targetTrackUuid = if (alreadyExist != null) UUID.randomUUID() else audio.id

    val to = if (audio.hasToMs) audio.durationMs else calcAvailableDuration(overlapIdx, from, size)
    // Too short a span, from either source, drops the track silently.
    if (to < musicEditorConfig.minAudioDurationMs) return

    val targetEffect = EditorMusicEffect(
        ParcelUuid(targetTrackUuid),
        audio.localUri,
        to,
        audio.fromMs,
        from,
        1f,
        overlapIdx,
        audio.localUri,
        to,
        null,
        l_2.c.a(),
        audio.title,
        size,
        null,
        MusicEffectType.TRACK,
        audio.artist
    ).adjustToVideo(videoDurationMs)

    // An already added track stays selected, the new copy gets its own uuid
    val selectedEffect = alreadyExist ?: targetEffect
    setSelectedEffectValue(selectedEffect)

    withContext(CoroutineDispatchers.default) {
        restoreEffect(targetEffect)
    }

    // Wave data is built in the caller's context; only the store swap runs on the default
    // dispatcher.
    val result = getMusicEffectWithWaveData(targetEffect)
    withContext(CoroutineDispatchers.default) {
        replaceEffect(result)
    }

}
