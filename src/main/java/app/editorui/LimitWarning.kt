package app.editorui

import app.session.Session

/**
 * Why an object-effect editor refuses a new effect: Reached when too little time is left after
 * the playhead, EffectLimit when it holds as many effects as it may.
 */
sealed class LimitWarning : Session {
    object Reached : LimitWarning()
    object EffectLimit : LimitWarning()
}
