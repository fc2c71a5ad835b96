/*
 * The auto cut theme list is loading, idle, or holding a list of checkable themes, either to
 * present or to restore.
 */
package autocut2

import app.autocut.AutoCutTheme
import app.draft2.CheckableData

sealed class AutoCutThemesState {
    object Loading: AutoCutThemesState()
    object Idle: AutoCutThemesState()
    data class Presenting(val autoCutThemes: List<CheckableData<AutoCutTheme>>): AutoCutThemesState()
    data class Restoring(val autoCutThemes: List<CheckableData<AutoCutTheme>>): AutoCutThemesState()

}
