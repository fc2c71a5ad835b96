/*
 * Holds aspect settings, transition tag names and an enabled flag as observable flows. enabled
 * stays false until a controller sets it.
 */
package app.session.effects

import com.fenriro.sdk.ve.data.aspect.AspectSettings
import kotlinx.coroutines.flow.MutableStateFlow

class AspectState(initialAspectSettings: AspectSettings) {
    val aspectSettings = MutableStateFlow(initialAspectSettings)
    val aspectTags = MutableStateFlow(listOf<String>())
    val enabled = MutableStateFlow(false)
}
