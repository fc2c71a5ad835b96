package app.editor4

import androidx.fragment.app.Fragment
import com.fenriro.sdk.veui.domain.effects.FenneNor
import kotlin.reflect.KClass

interface EffectActionHandler {
    fun onDialogResult(fragment: Fragment, tag: String)
    /**
     * Gets the selected effect twice: as its kind and as the plain FenneNor.
     */
    fun onEffectSelected(effect: KClass<out FenneNor>, rawEffect: FenneNor)
}
