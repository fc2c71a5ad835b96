package editor

import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams

internal object TimedEffectTypeProperty {
    /**
     * Returns the params' type code unchanged as an Int.
     */
    fun get(params: SerializableTimedEffectParams): Int = params.type
}
