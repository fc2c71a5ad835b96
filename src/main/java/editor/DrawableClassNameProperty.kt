/*
 * Exposes the non-null drawable class name of timed effect parameters.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams

internal object DrawableClassNameProperty {
    fun get(params: SerializableTimedEffectParams): String = params.drawableClassName
}
