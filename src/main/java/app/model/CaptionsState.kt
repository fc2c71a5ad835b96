/*
 * Lists the captions sheet's screens as singleton objects compared by identity, plus Progress,
 * which carries an Int and compares by it.
 */
package app.model

/** What the captions sheet shows. */
sealed class CaptionsState {
    object Waiting : CaptionsState()
    object Start : CaptionsState()
    object Editing : CaptionsState()
    object LanguageSelection : CaptionsState()
    object StyleEditing : CaptionsState()
    data class Progress(val progress: Int) : CaptionsState()
}
