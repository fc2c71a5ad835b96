/*
 * Toggles a view's enabled state and makes disabled views half transparent.
 */
package media.duration

import android.view.View

fun View.setEnabledWithAlpha(value: Boolean) {
    this.isEnabled = value
    this.alpha = if (value) 1f else 0.5f
}
