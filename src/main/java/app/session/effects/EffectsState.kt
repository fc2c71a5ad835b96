/*
 * Holds the serialized editor effects as a flow that starts at shared defaults, an enabled flag,
 * and an optional parent session's effects in a plain field.
 */
package app.session.effects

import app.editor3.EditorColor
import app.json.SessionJsonSerializer.SerializedEditorEffects
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import kotlinx.coroutines.flow.MutableStateFlow

class EffectsState {
    val stateFlow = MutableStateFlow(defaultParams)

    var currentParams: SerializedEditorEffects? = null
    val enabledFlow = MutableStateFlow(false)

    companion object {
        // Every read returns the same DEFAULT_STATE instance, not a new copy.
        val defaultParams get() = DEFAULT_STATE
        private val DEFAULT_STATE =
            SerializedEditorEffects(EditorColor(""), 1.0f, 1.0f, listOf(), emptyList(), emptyList(), SerializableAutoCutEffectsParams())
    }
}
