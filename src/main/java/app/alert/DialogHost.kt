/*
 * Contract for showing a dialog described by a FrameSpec, with caller-supplied confirm, cancel and
 * dismiss callbacks.
 */
package app.alert

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.effects.media.FrameSpec
import java.lang.ref.WeakReference

interface DialogHost {
    /**
     * By default the dialog is not cancelable and every callback does nothing.
     */
    fun show(
        context: WeakReference<Context>,
        fragmentManager: FragmentManager,
        frameSpec: FrameSpec,
        cancelable: Boolean = false,
        onConfirmListener: () -> Unit = {},
        onCancelListener: () -> Unit = {},
        onDismissListener: () -> Unit = {},
    )
}
