package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.e_2
import app.utils.WindowUtils

/**
 *
 * Alert dialog to notify user about operations.
 * Set [onCancel] to detect cancel action.
 *
 */
class AlertDialogFragment : e_2() {
  /**
   * bindViews copies these strings once, so changes made after it runs never reach the text views.
   */
  var message: String = ""
  var actionText: String = ""

  var cancelable: Boolean = true

  var onConfirm: () -> Unit = {}
  var onCancel: () -> Unit = {}

  override fun e1(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.dialog_alert, container, false)
  }

  override fun z1(view: View, savedInstanceState: Bundle?) {
    super.z1(view, savedInstanceState)
    bindViews()
  }

  private fun bindViews() {
    // A null result from F0 throws here.
    F0()!!.findViewById<TextView>(R.id.message).text = message
    F0()!!.findViewById<TextView>(R.id.action).text = actionText
    F0()!!.findViewById<TextView>(R.id.action).setOnClickListener {
      onConfirm()
      y2()
    }
  }

  override fun D2(savedInstanceState: Bundle?): Dialog {
    val dialog = object : Dialog(c2(), C2()) {
      // Back always dismisses and calls onCancel, whatever cancelable holds, and onConfirm is
      // never called on this path.
      override fun onBackPressed() {
        dismiss()
        onCancel()
      }
    }
    // cancelable only affects touches outside the dialog.
    dialog.setCanceledOnTouchOutside(cancelable)

    val window = dialog.window
    // The window can be null, and window setup is skipped in that case.
    if (window != null) {
      WindowUtils.setupDialogWindow(window)
    }

    I2(false)

    return dialog
  }

  companion object
}
