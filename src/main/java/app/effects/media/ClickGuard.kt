/*
 * Decides whether a click may run, records when it ran, and dispatches it.
 */
package app.effects.media

import android.view.View

interface ClickGuard {
    fun canClick(): Boolean
    fun setLastClickTime(timestamp: Long)
    fun handleClick(view: View, onClick: (View) -> Unit)
}
