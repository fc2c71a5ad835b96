package music

import app.video.VideoRangeList
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams

/**
 * What the music editor opens with: the clamped video ranges and the music effects applied so far.
 */
data class MusicEditorParams(
    val videoRanges: VideoRangeList,
    val musicEffects: List<SerializableMusicEffectParams>,
)
