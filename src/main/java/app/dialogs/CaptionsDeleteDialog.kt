/*
 * Shows a delete prompt with three buttons: cancel, confirm and delete all. Each button closes the
 * dialog. Before closing, confirm and delete all report the choice to a callback found when the
 * fragment attaches.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.databinding.CaptionsDeleteDialogBinding
import app.ui.BaseDialogFragment

class CaptionsDeleteDialog : BaseDialogFragment() {

    interface Callback {

        fun onConfirm()
        fun onDeleteAll()
    }

    private var binding: CaptionsDeleteDialogBinding? = null

    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment takes precedence over the host context. If neither implements
        // Callback, the failure is logged and callback stays null, so confirm and delete all only
        // dismiss.
        callback = when {
            parentFragment is Callback -> parentFragment as Callback
            getContext() is Callback -> getContext() as Callback
            getContext() == null -> {
                Log.wtf(this.javaClass.simpleName, "Fragment not attached to host")
                null
            }

            else -> {
                Log.wtf(
                    this.javaClass.simpleName,
                    "Can not get ${Callback::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CaptionsDeleteDialogBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so requireBinding fails after the view is gone, rather than holding
        // stale views.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(requireBinding()) {
            cancelButton.setOnClickListener(::onCancelClicked)
            confirmButton.setOnClickListener(::onConfirmClicked)
            deleteAllButton.setOnClickListener(::onDeleteAllClicked)
        }
    }

    private fun requireBinding(): CaptionsDeleteDialogBinding =
        binding!!

    private fun onCancelClicked(v: View) {
        dialog?.dismiss()
    }

    private fun onConfirmClicked(v: View) {
        callback?.onConfirm()
        dialog?.dismiss()
    }

    private fun onDeleteAllClicked(v: View) {
        callback?.onDeleteAll()
        dialog?.dismiss()
    }


    companion object {}
}
