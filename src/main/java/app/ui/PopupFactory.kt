/*
 * Builds a PopupWindow for an anchor view and its content, wiring two action callbacks.
 */
package app.ui

import android.view.View
import android.widget.PopupWindow

interface PopupFactory {
    fun createPopup(
        anchor: View,
        contentView: View,
        onPrimary: () -> Unit,
        onSecondary: () -> Unit
    ): PopupWindow
}
