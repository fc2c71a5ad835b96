/*
 * Builds an unsaved-changes popup and shows it just below an anchor view. The discard button
 * closes the popup and then runs the first callback, and the save-draft button closes it and then
 * runs the second. The width is 65% of the screen width. The popup is placed at the anchor's left
 * edge and bottom plus a dimension margin, and the shown window is returned to the caller.
 */
package editor

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.R.dimen as DimenRes
import app.res.R.id as DraftIds
import app.res.R.layout as DraftLayouts
import app.ui.PopupFactory
import files.setOnClick

class UnsavedChangesPopup : PopupFactory {

    companion object {}

    override fun createPopup(
        parent: View,
        anchor: View,
        doOnFirstAction: () -> Unit,
        doOnSecondAction: () -> Unit
    ): PopupWindow {
        val context = anchor.context
        // A transparent background leaves only the inflated layout visible.
        val popupWindow = PopupWindow(context)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutInflater = LayoutInflater.from(anchor.context)
        val view: View = layoutInflater.inflate(DraftLayouts.popupUnsavedChanges, null)
        // A root view that is not a ConstraintLayout throws ClassCastException here.
        popupWindow.contentView = view as ConstraintLayout
        popupWindow.isOutsideTouchable = true
        val btnDiscardDismiss: TextView = popupWindow.contentView.findViewById(DraftIds.editorDiscardChangesButton)
        btnDiscardDismiss.setOnClick {
            // The popup is dismissed before the callback runs, so the callback always sees it
            // already closed.
            popupWindow.dismiss()
            doOnFirstAction()
        }
        val btnSaveDraft: TextView = popupWindow.contentView.findViewById(DraftIds.editorUpdateDraftButton)
        btnSaveDraft.setOnClick {
            popupWindow.dismiss()
            doOnSecondAction()
        }
        // System resources give the full display width rather than this context's width, for
        // example 1080 px becomes a width of 702 px.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        popupWindow.width = (screenWidth * 0.65f).toInt()
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val xOffset: Int = location[0]
        // Place the popup just below the anchor, shifted down by a fixed margin
        val yOffset: Int = location[1] + anchor.height + anchor.context.resources
            .getDimensionPixelSize(DimenRes.popupAnchorOffset)
        val desiredLocation = Point(xOffset, yOffset)
        // With NO_GRAVITY, x and y are absolute screen coordinates, and parent only supplies the
        // window to attach to.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, desiredLocation.x, desiredLocation.y)
        return popupWindow
    }
}
