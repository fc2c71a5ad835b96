/*
 * Converts each non-null music effect into trimmer data with its fade, duration and volume, then
 * publishes it; a null effect is skipped.
 */
package music.editor

import androidx.lifecycle.MutableLiveData

import app.timeline2.MusicTrimmerData

import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * Maps music effect updates to [MusicTrimmerData]
 */
internal class EffectObserver(
    private val liveData: MutableLiveData<MusicTrimmerData>
) : Function1<EditorMusicEffect?, Unit> {

    override fun invoke(effect: EditorMusicEffect?) {
        effect?.let {
            // LiveData.setValue must run on the main thread, so this observer must be invoked
            // there.
            liveData.setValue(
                MusicTrimmerData(
                    effect.fadeEffect,
                    effect.effectDurationMs,
                    effect.volume
                )
            )
        }
    }

}
