/*
 * Receives the began, moved, ended and cancelled touch phases, each with a map of TouchParams
 * keyed by Long.
 */
package app.effects2

import app.params.TouchParams

interface TouchEventListener {
    fun onTouchesBegan(touches: java.util.HashMap<Long, TouchParams>)
    fun onTouchesMoved(touches: java.util.HashMap<Long, TouchParams>)
    fun onTouchesEnded(touches: java.util.HashMap<Long, TouchParams>)
    fun onTouchesCancelled(touches: java.util.HashMap<Long, TouchParams>)
}
