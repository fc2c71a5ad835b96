/*
 * Builds and shows a styled alert dialog. Its title, description, button texts, width and cancel
 * rules travel as a parcelable bundle in the fragment arguments, while the click callbacks are
 * plain properties set after building. Builder collects the settings, requires a title, and passes
 * a Params to newInstance, and the fragment reads it lazily from its arguments. onCreateDialog
 * applies the cancel rules and a transparent, title-less window, onViewCreated binds the texts and
 * buttons, and onStart sizes the window to a share of the screen width.
 */
package app.alert

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.ui.R
import kotlinx.parcelize.Parcelize

typealias OnClick = () -> Unit

class AlertDialogFragment : DialogFragment() {

    /**
     * The value is read on first use and then cached; NONE is enough because fragment lifecycle
     * calls run on the main thread. requireArguments throws when there are no arguments, and a
     * missing entry throws IllegalArgumentException, so the fragment must be created through
     * newInstance.
     */
    private val params: Params by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<Params>(EXTRA_ALERT_PARAMS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    class Builder {
        private var title: AlertDialogTitleData? = null
        private var isCancelable: Boolean = false
        private var isCanceledOnTouchOutside: Boolean = true
        /**
         * No setter changes this, so every built dialog is 85 percent of the screen width.
         */
        private var screenWidthPercent: Int = 85
        private var description: String = ""
        private var positiveButtonText: String = ""
        private var negativeButtonText: String? = null

        /**
         * One flag drives both back-cancel and touch-outside cancel; without this call,
         * back-cancel stays off while touch-outside stays on from the defaults.
         */
        fun setCancelable(cancelable: Boolean): Builder {
            isCancelable = cancelable
            isCanceledOnTouchOutside = cancelable
            return this
        }

        fun setTitle(titleData: AlertDialogTitleData): Builder {
            title = titleData
            return this
        }

        fun setDescription(description: String): Builder {
            this.description = description
            return this
        }

        fun setPositiveButton(buttonText: String, listener: OnClick = {}): Builder {
            positiveButtonText = buttonText
            return this
        }

        /**
         * A null or empty text later switches the layout to the single okay button.
         */
        fun setNegativeButton(buttonText: String?, listener: OnClick = {}): Builder {
            negativeButtonText = buttonText
            return this
        }

        fun build(): AlertDialogFragment {
            // The title is the only required field; build throws IllegalStateException without it.
            val safeTitle = title ?: throw IllegalStateException("Title data must be set")

            val parcelable = Params(
                isCancelable = isCancelable,
                screenWidthPercent = screenWidthPercent,
                isCanceledOnTouchOutside = isCanceledOnTouchOutside,
                titleData = safeTitle,
                description = description,
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
            )

            return newInstance(parcelable)
        }
    }

    /**
     * These callbacks are not in the arguments bundle, so a fragment recreated by the system has
     * these empty defaults until they are set again.
     */
    var onPositive: OnClick = {}
    var onNegative: OnClick = {}
    var onBack: OnClick = { }

    /**
     * Holds everything needed to rebuild the views after recreation; it must stay Parcelable to
     * fit in the arguments Bundle.
     */
    @Parcelize
    private data class Params(
        val isCancelable: Boolean,
        val isCanceledOnTouchOutside: Boolean,
        val screenWidthPercent: Int,
        val titleData: AlertDialogTitleData,
        val description: String,
        val positiveButtonText: String,
        val negativeButtonText: String?,
    ) : Parcelable

    private fun bindButton(button: TextView, text: String, listener: OnClick) {
        button.text = text
        button.setOnClickListener { onButtonClick(listener) }
    }

    /**
     * Dismiss runs first, so the dialog is already closing when the callback runs.
     */
    private fun onButtonClick(listener: OnClick) {
        dismiss()
        listener.invoke()
    }

    private fun bindViews() {
        with(params) {
            val alertTitleData = params.titleData

            requireView().findViewById<TextView>(R.id.alertTitleText).text = alertTitleData.title

            // Zero means no icon; any other id places the drawable above the title text.
            if (alertTitleData.iconResId != 0) {
                requireView().findViewById<TextView>(R.id.alertTitleText).setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(requireContext(), alertTitleData.iconResId),
                    null,
                    null,
                )
            }

            requireView().findViewById<TextView>(R.id.alertDescriptionText).apply {
                text = description
                // An empty description collapses its view so that no blank gap remains.
                visibility = when {
                    description.isNotEmpty() -> View.VISIBLE
                    else -> View.GONE
                }
            }

            val positiveButton = requireView().findViewById<TextView>(R.id.alertPositiveButton)
            // The callbacks are read here in onViewCreated, so they must be assigned before the
            // dialog's view is created.
            bindButton(
                button = positiveButton,
                text = positiveButtonText,
                listener = onPositive,
            )

            when {
                // Without a negative button only the single okay button is shown
                negativeButtonText.isNullOrEmpty() -> {
                    requireView().findViewById<TextView>(R.id.alertNegativeButton).visibility = View.GONE

                    // The positive button is hidden as well, and its text and onPositive move to
                    // the okay button. For example, a null negative text leaves only the okay
                    // button showing the positive text.
                    positiveButton.visibility = View.GONE

                    requireView().findViewById<TextView>(R.id.alertOkayButton).apply {
                        visibility = View.VISIBLE
                    }.apply {
                        bindButton(
                            button = this,
                            text = positiveButtonText,
                            listener = onPositive,
                        )
                    }
                }
                else -> bindButton(
                    button = requireView().findViewById(R.id.alertNegativeButton),
                    text = negativeButtonText,
                    listener = onNegative,
                )
            }
        }
    }

    /**
     * Uses the full system display width, not the activity window. For example, 1080 px at 85
     * percent gives 918 px, and the height wraps its content.
     */
    private fun setDialogWidth(widthPercent: Int) {
        val displayMetrics = Resources.getSystem().displayMetrics
        val screenWidth = displayMetrics.widthPixels * (widthPercent.toFloat() / 100)

        // Nothing happens if the dialog or its window is absent.
        dialog?.window?.setLayout(
            screenWidth.toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun setupWindow(window: Window) {
        with(window) {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // requestFeature must come before content is added, which is why it runs here while
            // the dialog is being created.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press always dismisses and calls onBack, whatever isCancelable is, because this
        // override does not call the default handling.
        val dialog = object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                dismiss()
                onBack()
            }
        }

        dialog.setCancelable(params.isCancelable)
        dialog.setCanceledOnTouchOutside(params.isCanceledOnTouchOutside)

        dialog.window?.let { window ->
            setupWindow(window)
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_alert, container, false)
    }

    /**
     * Runs after the dialog exists, so its window can be resized, and it runs again on every
     * start.
     */
    override fun onStart() {
        super.onStart()
        setDialogWidth(params.screenWidthPercent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
    }

    companion object {

        private const val EXTRA_ALERT_PARAMS = "EXTRA_ALERT_PARAMS"

        /**
         * Private, so Builder.build is the only way in and every instance gets its Params in the
         * arguments.
         */
        private fun newInstance(args: Params): AlertDialogFragment {
            return AlertDialogFragment().apply {
                arguments = bundleOf(EXTRA_ALERT_PARAMS to args)
            }
        }
    }
}
