/*
 * A progress dialog driven by the shared AutoCutViewModel's download state. Idle resets it to 0,
 * Progress shows the percent text and bar, and Hidden dismisses it. The host callback, looked up
 * first as the parent fragment and then as the context, is told onDismissed once per dismissal. A
 * back press reports it directly and sets isDismissReported, while the cancel button or Hidden
 * report from onDestroyView unless the activity is changing configuration. When opened from the
 * editor, the cancel button is hidden and back also calls onBackToEditor.
 */
package autocut2

import res.R.drawable as AppResources
import res.R.string as AppStrings
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import databinding.AutoCutProgressBinding
import files.setDebouncedClickListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Shows the auto cut progress and reports dismissal through [Callback].
 */
class AutoCutProgressDialog : DialogFragment() {

    interface Callback {
        fun onDismissed()
        fun onBackToEditor()
    }

    /**
     * Set in onCreateView; reading binding before then throws.
     */
    private var _binding: AutoCutProgressBinding? = null
    private val binding
        get() = _binding!!

    /**
     * Koin's sharedViewModel scopes the model to the activity, so the dialog sees the same
     * download state as the screen that started the cut.
     */
    private val viewModel: AutoCutViewModel by sharedViewModel()

    private var callback: Callback? = null

    /**
     * Read from the arguments in onCreate. It hides the cancel button and adds the onBackToEditor
     * call on back.
     */
    private var isOpenFromEditor: Boolean = false

    /**
     * Set by the back handler so that onDestroyView does not report onDismissed a second time.
     */
    private var isDismissReported: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If neither the parent fragment nor the context implements Callback, the lookup logs and
        // leaves callback null, and every callback call is then skipped.
        callback = when {
            parentFragment is Callback -> parentFragment as Callback
            this.context is Callback -> this.context as Callback
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${Callback::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When there are no arguments, it falls back to false, the "not from editor" path.
        isOpenFromEditor = arguments?.getBoolean(KEY_BACK_EDITOR) ?: false

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                // The flag is set before dismiss() so that the later onDestroyView sees it and
                // skips its own report.
                isDismissReported = true
                dismiss()
                callback?.onDismissed()
                if (isOpenFromEditor) {
                    callback?.onBackToEditor()
                }
            }
        }.apply {
            // Taps outside do not close the dialog, so only back, the cancel button or a Hidden
            // state can.
            setCanceledOnTouchOutside(false)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setBackgroundDrawableResource(AppResources.progressDialogBackground)
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AutoCutProgressBinding.inflate(inflater)
        return binding.root
    }

    /**
     * Notifies the callback that the dialog is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // This runs on a view teardown, including a dismiss from the cancel button or a Cancelled
        // state, but not after back has reported it nor when the dialog is recreated.
        if (!isDismissReported && activity?.isChangingConfigurations != true) {
            callback?.onDismissed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.cancelButton.isVisible = !isOpenFromEditor
        binding.cancelButton.setDebouncedClickListener {
            dismiss()
        }

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.getDownloadStateLiveData().observe(viewLifecycleOwner) {
            when (it) {
                is DownloadUiState.Idle -> updateProgress(0)
                is DownloadUiState.Hidden -> dismiss()
                is DownloadUiState.Progress -> updateProgress(it.progress)
            }
        }
    }

    private fun updateProgress(progress: Int) {
        // The same value feeds the formatted text and the bar. For example, 42 puts 42 into the
        // string and sets the bar to 42.
        binding.progressText.text = getString(AppStrings.autoCutProgress, progress)
        binding.progressBar.progress = progress
    }

    companion object {
        private const val KEY_BACK_EDITOR = "isOpenFromEditor"

        /**
         * The flag goes into the arguments bundle so it survives when the system recreates the
         * fragment, which a constructor parameter would not.
         */
        fun newInstance(isOpenFromEditor: Boolean): AutoCutProgressDialog =
            AutoCutProgressDialog().apply {
                arguments = bundleOf(KEY_BACK_EDITOR to isOpenFromEditor)
            }
    }
}
