/*
 * Resets volumes and stored settings, then switches the editor back to the opened stage.
 */
package editor

internal class CloseDraftCleanup(private val editor: EditorViewModel) : Function0<Unit> {
    override fun invoke() {
        editor.selectionState.resetVolumes()
        editor.settingsStore.clear()
        editor.stateFlow.value = EditorViewModel.EditorMode.OpenedStage
    }
}
