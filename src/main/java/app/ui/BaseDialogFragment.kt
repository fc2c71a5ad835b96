/*
 * Builds each dialog as a non-cancelable, title-less window with a transparent background, anchors
 * that window to the bottom of the screen on every onStart, and empties a per-view cache only
 * after the base view teardown has run. The dialog is configured once in onCreateDialog, while
 * positioning is reapplied each time the fragment starts.
 */
package app.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import files.WindowUtils

/**
 * Base dialog fragment class
 * Provides common functionality for all dialogs
 */
abstract class BaseDialogFragment : DialogFragment() {
    
    // View binding cache
    private val viewCache = mutableMapOf<Int, View>()
    
    /**
     * Custom dialog implementation
     */
    private class FragmentDialog(
        context: FragmentActivity,
        theme: Int,
    ) : Dialog(context, theme)
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return FragmentDialog(requireActivity(), getTheme()).apply {
            // Back presses and outside taps never dismiss the dialog, so subclasses must close it
            // themselves.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
    }
    
    override fun onStart() {
        super.onStart()
        getDialog()?.window?.let { WindowUtils.setGravity(it, Gravity.BOTTOM) }
    }
    
    /**
     * Clears the view cache
     */
    open fun clearViewCache() {
        viewCache.clear()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
