/*
 * Shows a dialog with a title, an optional icon, an optional description, Start Over and Reset
 * buttons and an optional Cancel button. Builder collects the texts and flags into a Params
 * object, and newInstance stores it as a Parcelable in the fragment arguments. The fragment reads
 * Params lazily when it creates the dialog, sizes the window in onStart and fills the views in
 * onViewCreated. The four callback properties are kept outside Params, so they must be assigned
 * before the view is created. Every button click and every back press dismisses the dialog before
 * running its callback.
 */
package app.resetdialog

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.alert.AlertDialogTitleData
import resources.R.id as IdRes
import resources.R.layout as LayoutRes

/**
 * Generic styled AlertDialog with a title, description,
 * "Start Over" and "Reset" buttons and an optional "Cancel" button.
 */
class ResetAlertDialogFragment : DialogFragment() {

    /**
     * Each callback defaults to a no-op object, so an unassigned one can be invoked without a null
     * check. Each is read once in populateViews, so reassigning it later does not reach a button
     * that is already wired.
     */
    var onStartOver  : () ->  Unit = NoOpStartOverListener

    var onReset  : () -> Unit = NoOpResetListener
    var onCancel  : () -> Unit = NoOpCancelListener
    /**
     * Invoked only from the back-press override in onCreateDialog.
     */
    var onBack  : () -> Unit= NoOpBackListener

 /**
  * Read on first use from the arguments that newInstance sets. requireArguments throws if the
  * fragment has no arguments, and requireNotNull throws with the message below if the key is
  * empty. NONE skips synchronisation, and every access here comes from lifecycle callbacks.
  */
 private val params: Params by lazy(LazyThreadSafetyMode.NONE) {
        requireNotNull(requireArguments().getParcelable<Params>(EXTRA_ALERT_PARAMS)) {
            "'parcelable' data must be set!"
        }
    }

    /**
     * Keyed by view id. It is cleared in onDestroyView, so a recreated view never gets views from
     * a destroyed hierarchy.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks up a view by id and caches it until the view is destroyed
    private fun findCachedView(id: Int): View? {
        // Returns null when the fragment has no view or the id is absent. A null result is not
        // cached, so a later call looks the id up again.
        return viewCache[id] ?: view?.findViewById<View?>(id)?.also {
            viewCache[id] = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because DialogFragment places the returned view into the dialog
        // itself.
        return inflater.inflate(LayoutRes.resetAlertDialog, container, false)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back-press override dismisses and then calls onBack whatever isCancelable holds, so
        // back always closes this dialog.
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                dismiss()
                onBack()
            }
        }.apply {
            // Builder has no setter for cancelable, so every Params it builds carries false here,
            // while touch-outside dismissal comes from the launcher's flag.
            setCancelable(params.isCancelable)
            setCanceledOnTouchOutside(params.isCanceledOnTouchOutside)
            // Copied into a local so the null check smart-casts it for configureWindow.
            val window = window
            if (window != null) {
                configureWindow(window)
            }
        }
    }

    private fun configureWindow(window: Window) {
        // Transparent window background and no title bar
        window.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        // Window.requestFeature has to run before a content view is set on the window, which is
        // why it happens while the dialog is still being created.
        window.requestFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, once the dialog and its window exist.
        applyWidthPercent(params.screenWidthPercent)
    }

    /**
     * Sets the dialog width as a percentage of screen width.
     */
    private fun applyWidthPercent(percentage: Int) {
        // Converting to Float before dividing keeps the fraction: 85 gives 0.85, whereas Int
        // division would give 0.
        val percent: Float = percentage.toFloat() / 100
        val dm = Resources.getSystem().displayMetrics
        // Uses the full system display width, not the window's. On a 1080 px wide display, 85
        // percent gives 918 px, and the height wraps the content.
        val percentWidth = dm.widthPixels * percent
        dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun populateViews() {
        // Reads the lazy property once for all the lookups below.
        val params = params

        // Each id must exist in the inflated layout as a TextView or a subclass, otherwise the
        // null or mismatched result fails the cast.
        findCachedView(IdRes.alertTitleText).apply {
            (this as TextView).apply {
                text = params.titleData.title
                // A resource id of 0 means no icon. Any other id is loaded and placed in the top
                // drawable slot, above the title text.
                params.titleData.iconResId.takeIf {
                    it != 0
                }?.also {
                    setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ContextCompat.getDrawable(requireContext(), it),
                        null,
                        null
                    )
                }
            }
        }

        findCachedView(IdRes.alertDescriptionText).apply {
            (this as TextView).apply {
                // An empty description hides the view, and any other text shows it.
                visibility = if (params.description.isEmpty()) View.GONE else View.VISIBLE
                text = params.description
            }
        }

        findCachedView(IdRes.alertStartOverButton).apply {
            (this as TextView).apply {
                text = params.startOverButtonText
                // The callback is copied at this point, so it must be set before onViewCreated, as
                // the launcher does before show().
                val listener = onStartOver
                setOnClickListener { handleButtonClick(listener) }
            }
        }
        findCachedView(IdRes.alertResetButton).apply {
            (this as TextView).apply {
                text = params.resetButtonText
                val listener = onReset
                setOnClickListener { handleButtonClick(listener) }
            }
        }
        // A null label hides the Cancel button, while an empty but non-null label still shows it
        // with no text.
        params.cancelButtonText?.let {
            findCachedView(IdRes.alertCancelButton).apply {
                (this as TextView).apply {
                    text = it
                    val listener = onCancel
                    setOnClickListener { handleButtonClick(listener) }
                }
            }
        } ?: run {
            findCachedView(IdRes.alertCancelButton).apply {
                (this as TextView).apply {
                    this.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Dismisses first, then runs the callback, so the callback runs while this dialog is already
     * being removed.
     */
    private fun handleButtonClick(listener: () -> Unit) {
        dismiss()
        listener()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // populateViews finds views through the fragment's view property, which is set by the time
        // onViewCreated runs.
        populateViews()
    }

    private fun clearViews() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so they are not reused once their hierarchy is gone.
        clearViews()
    }


    /**
     * Holds everything the dialog shows except the callbacks. It travels in the arguments bundle,
     * so it is restored when the fragment is recreated.
     */
    private data class Params(
        val isCancelable: Boolean,
        val isCanceledOnTouchOutside: Boolean,
        val screenWidthPercent: Int,
        val titleData: AlertDialogTitleData,
        val description: String,
        val startOverButtonText: String,
        val resetButtonText: String,
        val cancelButtonText: String?
    ) : Parcelable {

        /**
         * Fields are read in exactly the order writeToParcel writes them. Booleans come back from
         * 1/0 ints, and only the last string may be null, so the others use !!.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readParcelable(Params::class.java.classLoader)!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(if (isCancelable) 1 else 0)
            out.writeInt(if (isCanceledOnTouchOutside) 1 else 0)
            out.writeInt(screenWidthPercent)
            // titleData is nested as its own Parcelable, and the reading side passes Params' class
            // loader to resolve its class.
            out.writeParcelable(titleData, flags)
            out.writeString(description)
            out.writeString(startOverButtonText)
            out.writeString(resetButtonText)
            out.writeString(cancelButtonText)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * A companion object named CREATOR yields the static CREATOR field that Parcelable lookup
         * requires.
         */
        companion object CREATOR : Parcelable.Creator<Params> {
            override fun createFromParcel(parcel: Parcel): Params {
                return Params(parcel)
            }

            override fun newArray(size: Int): Array<Params?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Builder class for setting up and instantiating a [ResetAlertDialogFragment].
     */
    class Builder {

        /**
         * cancelable has no setter and stays false. The rest are defaults a caller may override:
         * outside-touch dismissal on, 85 percent width, empty texts and no Cancel button.
         */
        private var cancelable = false
        private var canceledOnTouchOutside = true
        private var screenWidthPercent = 85
        private var titleData: AlertDialogTitleData? = null
        private var description = ""
        private var startOverButtonText = ""
        private var resetButtonText = ""
        private var cancelButtonText: String? = null

        /**
         * Builds and verifies the [ResetAlertDialogFragment] with the configured parameters.
         *
         * @throws IllegalStateException If the [titleData] is not set.
         */
        fun build(): ResetAlertDialogFragment {
            // titleData is the only required field, and any text left unset stays empty.
            if (titleData == null) {
                throw IllegalStateException("Title data must be set")
            }

            val params = Params(
                isCancelable = cancelable,
                isCanceledOnTouchOutside = canceledOnTouchOutside,
                screenWidthPercent = screenWidthPercent,
                titleData = titleData!!,
                description = description,
                startOverButtonText = startOverButtonText,
                resetButtonText = resetButtonText,
                cancelButtonText = cancelButtonText
            )

            return newInstance(params)
        }

        /**
         * Sets the data for the dialog title.
         *
         * @param titleData The [AlertDialogTitleData] instance to show in the dialog.
         */
        fun setTitleData(titleData: AlertDialogTitleData) = apply {
            this.titleData = titleData
        }

        /**
         * Sets the text of the "Start Over" button.
         *
         * @param buttonText The label for the "Start Over" button.
         * @param listener Unused.
         */
        fun setStartOverButton(buttonText: String, listener: () -> Unit = DefaultStartOverListener) = apply {
            this.startOverButtonText = buttonText
        }

        /**
         * Sets the text of the "Cancel" button.
         *
         * @param buttonText The label for the "Cancel" button.
         * @param listener Unused.
         */
        fun setCancelButton(buttonText: String?, listener: () -> Unit = DefaultCancelListener) = apply {
            // Passing null leaves the Cancel button hidden.
            this.cancelButtonText = buttonText
        }

        /**
         * Sets the text of the "Reset" button.
         *
         * @param buttonText The label for the "Reset" button.
         * @param listener Unused.
         */
        fun setResetButton(buttonText: String, listener: () -> Unit = DefaultResetListener) = apply {
            this.resetButtonText = buttonText
        }

        /**
         * Enables or disables dismissing the dialog when touched outside of it.
         *
         * @param cancelable `true` if the dialog should be dismissed on outside touch.
         */
        fun setCanceledOnTouchOutside(cancelable: Boolean) = apply {
            this.canceledOnTouchOutside = cancelable
        }

        /**
         * Sets the description text for the dialog.
         *
         * @param description The description text.
         */
        fun setDescription(description: String) = apply {
            this.description = description
        }

        // No-op listeners for default cases
        private object DefaultStartOverListener : Function0<Unit> {
            override fun invoke() {}
        }

        private object DefaultCancelListener : Function0<Unit> {
            override fun invoke() {}
        }

        private object DefaultResetListener : Function0<Unit> {
            override fun invoke() {}
        }
    }

    companion object {
        /**
         * Key under which newInstance stores Params and the params delegate reads it back.
         */
        private const val EXTRA_ALERT_PARAMS = "EXTRA_ALERT_PARAMS"
        /**
         * The launcher uses this both to find an earlier instance and to show the new one.
         */
        const val TAG = "CameraResetDialogFragment"

        /**
         * Creates a new instance of [ResetAlertDialogFragment] with the specified parameters.
         *
         * @param params The parameters to configure the dialog.
         * @return A new [ResetAlertDialogFragment] instance.
         */
        private fun newInstance(params: Params): ResetAlertDialogFragment {
            // Uses the no-arg constructor and passes Params through arguments, the form the
            // framework restores after recreation.
            return ResetAlertDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_ALERT_PARAMS, params)
                }
            }

        }

        /**
         * Defaults for the four callback properties.
         */
        private object NoOpStartOverListener : Function0<Unit> {
            override fun invoke() {}
        }

        private object NoOpCancelListener : Function0<Unit> {
            override fun invoke() {}
        }

        private object NoOpResetListener : Function0<Unit> {
            override fun invoke() {}
        }

        private object NoOpBackListener : Function0<Unit> {
            override fun invoke() {}
        }
    }
}
