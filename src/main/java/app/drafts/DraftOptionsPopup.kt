/*
 * Builds a popup with two buttons and shows it at once, placed just below an anchor view. Its
 * background is transparent, and touches outside it close it. Each button dismisses the popup
 * before running its callback: edit runs the first action and delete runs the second. The window
 * comes back already showing, so a caller only needs to keep it to dismiss it later.
 */
package app.drafts

import a7.R.id as DraftIds
import a7.R.layout as DraftLayouts
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.ui.PopupFactory
import files.onClick

internal class DraftOptionsPopup : PopupFactory {

    override fun createPopup(
        parent: View,
        anchor: View,
        doOnFirstAction: () -> Unit,
        doOnSecondAction: () -> Unit,
    ): PopupWindow = PopupWindow(anchor.context).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        contentView =
            (LayoutInflater.from(anchor.context).inflate(DraftLayouts.draft_options_popup, null) as FrameLayout)
        isOutsideTouchable = true

        contentView.findViewById<TextView>(DraftIds.draftOptionsEditButton).onClick {
            dismiss()
            doOnFirstAction()
        }

        contentView.findViewById<TextView>(DraftIds.draftOptionsDeleteButton).onClick {
            dismiss()
            doOnSecondAction()
        }

        // set popup window width 50% of screen width
        width = (Resources.getSystem().displayMetrics.widthPixels * 0.5f).toInt()

        val location = IntArray(2)
        // Uses screen coordinates because the popup is placed with no gravity relative to the
        // whole screen.
        anchor.getLocationOnScreen(location)

        // show right below the anchor
        val point = Point(location[0], location[1] + anchor.height)
        // For example, an anchor at screen y=400 with height 48 puts the popup's top-left corner
        // at y=448.
        showAtLocation(parent, Gravity.NO_GRAVITY, point.x, point.y)
    }

    companion object
}
