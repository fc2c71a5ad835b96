package app.editor4

import androidx.fragment.app.Fragment
import com.fenriro.sdk.veui.domain.effects.FenneNor
import xp.d_2

interface EffectActionHandler {
    fun onDialogResult(fragment: Fragment, tag: String)
    /**
     * Gets the selected effect twice: typed as d_2 and as the plain FenneNor.
     */
    fun onEffectSelected(effect: d_2<out FenneNor>, rawEffect: FenneNor)
}
