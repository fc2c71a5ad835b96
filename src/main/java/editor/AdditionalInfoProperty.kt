/*
 * Exposes the optional additional info string of timed effect parameters.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams

internal object AdditionalInfoProperty {
    fun get(params: SerializableTimedEffectParams): String? = params.additionalInfo
}
