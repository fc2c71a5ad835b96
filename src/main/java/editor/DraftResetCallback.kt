/*
 * Calls getResolvedState on the editor, ignoring its result, then runs the wrapped callback.
 */
package editor

internal class DraftResetCallback(private val editor: EditorViewModel, private val callback: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        editor.getResolvedState()
        callback()
    }
}
