package music.editor

import androidx.lifecycle.i0_2

import app.timeline2.MusicTrimmerData

import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * Maps music effect updates to [MusicTrimmerData]
 */
internal class EffectObserver(
    private val liveData: i0_2<MusicTrimmerData>
) : Function1<EditorMusicEffect?, Unit> {

    /**
     * A null effect is ignored, so nothing is posted and the last trimmer data stays as it was.
     */
    override fun invoke(effect: EditorMusicEffect?) {
        effect?.let {
            liveData.q(
                MusicTrimmerData(
                    effect.fadeEffect,
                    effect.effectDurationMs,
                    effect.volume
                )
            )
        }
    }

}
