package app.editorui

import app.session.Session

/**
 * Why an object-effect editor refuses a new effect: Reached when too little time is left after
 * the playhead.
 */
sealed class LimitWarning : Session {
    object Reached : LimitWarning()
}
