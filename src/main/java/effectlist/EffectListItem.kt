package effectlist

import com.fenriro.sdk.core.effects.f_2

/**
 * A row of an effect list: the checkable effect and whether it is still loading.
 */
data class EffectListItem(val effect: f_2, val state: EffectState)
