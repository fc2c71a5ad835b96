/*
 * Shows a message with one action button in a dialog. Callers set message, actionText, cancelable
 * and the callbacks before showing it, because they are read when the view and the dialog are
 * created. The action runs onConfirm and then dismisses. The back key dismisses and then runs
 * onCancel.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.utils.WindowUtils

/**
 *
 * Alert dialog to notify user about operations.
 * Set [onCancel] to detect cancel action.
 *
 */
class AlertDialogFragment : DialogFragment() {
  var message: String = ""
  var actionText: String = ""

  /**
   * Renamed on the JVM so the setter does not clash with DialogFragment.setCancelable. Java
   * callers use setCancelableOnTouchOutside.
   */
  @set:JvmName("setCancelableOnTouchOutside")
  var cancelable: Boolean = true

  var onConfirm: () -> Unit = {}
  var onCancel: () -> Unit = {}

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.dialog_alert, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    bindViews()
  }

  private fun bindViews() {
    // A null result from getView throws here.
    getView()!!.findViewById<TextView>(R.id.message).text = message
    getView()!!.findViewById<TextView>(R.id.action).text = actionText
    getView()!!.findViewById<TextView>(R.id.action).setOnClickListener {
      onConfirm()
      dismiss()
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Back is overridden so that onCancel fires. The dismissal starts before the callback runs.
    val dialog = object : Dialog(requireActivity(), getTheme()) {
      override fun onBackPressed() {
        dismiss()
        onCancel()
      }
    }
    // Outside taps close the dialog only when cancelable is true.
    dialog.setCanceledOnTouchOutside(cancelable)

    val window = dialog.window
    if (window != null) {
      WindowUtils.setupDialogWindow(window)
    }

    setCancelable(cancelable)

    return dialog
  }

  companion object
}
