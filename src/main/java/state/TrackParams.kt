package state

import app.draft2.TrackData
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * The track the effect plays, with its trimmed part of the source, for the track picker.
 */
fun EditorMusicEffect.toTrackParams(): TrackData = TrackData(
    id = uuid.uuid,
    title = sourceTitle,
    localUri = sourceUri,
    artist = sourceArtist,
    fromMs = startOnSourceMs,
    toMs = startOnSourceMs + effectDurationMs
)
