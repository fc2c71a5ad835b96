package app.editorevent

/**
 * One-shot events of the object effects editor.
 */
sealed class EditorEvent {
    object NoEffects : EditorEvent()
}
