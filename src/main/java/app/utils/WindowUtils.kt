package app.utils

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

object WindowUtils {

    /**
     * A transparent window without a title, so the dialog's own layout draws the background.
     */
    fun setupDialogWindow(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.requestFeature(Window.FEATURE_NO_TITLE)
    }
}
