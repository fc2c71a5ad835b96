/*
 * Shows a loading bottom sheet with a title and description taken from its LoadingType, a progress
 * seek bar and a cancel button. Progress that arrives before the view exists is queued and
 * replayed when the dialog is shown, which is also when the views are bound. Neither back press
 * nor an outside touch closes the dialog; back and the cancel button only call onCancel.
 * EXPORT_DRAFT ignores back, hides cancel and makes the progress indeterminate.
 */
package loading

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.os.bundleOf
import com.fenriro.sdk.veui.R
import com.fenriro.sdk.veui.domain.LoadingType
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import files.getDimenFloat
import files.onClick
import views.setSeekBarProgress

class LoadingScreenFragment : BottomSheetDialogFragment() {

    companion object {
        private const val PARAM_LOADING_TYPE_KEY = "PARAM_LOADING_TYPE_KEY"

        /**
         * bundleOf stores the type as a Serializable, which is how loadingType reads it back;
         * keeping it in arguments lets a recreated fragment recover it.
         */
        fun create(loadingType: LoadingType): LoadingScreenFragment =
            LoadingScreenFragment().apply {
                arguments = bundleOf(
                    PARAM_LOADING_TYPE_KEY to loadingType
                )
            }
    }

    /**
     * requireArguments throws if the fragment was built without create().
     */
    private val loadingType: LoadingType by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getSerializable(PARAM_LOADING_TYPE_KEY) as LoadingType

    }

    /**
     * Values received before the seek bar exists, replayed in arrival order by bindViews.
     */
    private val pendingProgress = ArrayList<Int>()

    /**
     * No-op until the caller assigns it before showing.
     */
    var onCancel: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_loading_screen, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = object : BottomSheetDialog(requireContext(), theme) {
            // Not calling super keeps back from closing the sheet.
            override fun onBackPressed() {
                if (loadingType != LoadingType.EXPORT_DRAFT) {
                    onCancel()
                }
            }
        }

        val dimAmount = requireContext().getDimenFloat(R.dimen.bottom_sheet_dim_amount, 0F)

        dialog.window?.setDimAmount(dimAmount)

        dialog.setCanceledOnTouchOutside(false)
        // Together with the line above, this stops the dialog from cancelling itself.
        isCancelable = false
        dialog.setOnShowListener { onDialogShow(dialog, it) }

        return dialog
    }

    private fun onDialogShow(dialog: BottomSheetDialog, di: DialogInterface) {
        val design =  dialog.findViewById<View>(R.id.design_bottom_sheet)
        if (design != null) {
            val sheetBehavior = BottomSheetBehavior.from(design)
            // Peek height equal to the measured height makes the collapsed sheet show its whole
            // content.
            sheetBehavior.peekHeight = design.measuredHeight
        }

        // Binding happens here, on show, rather than when the view is created.
        if (view != null) bindViews()
    }


    private fun bindViews() {


        requireView().findViewById<TextView>(R.id.title).text = getString(loadingType.titleResId)

        requireView().findViewById<TextView>(R.id.description).text = getString(loadingType.descriptionResId)

        requireView().findViewById<TextView>(R.id.loadingScreenCancelButton).onClick {
            onCancel()
        }

        pendingProgress.forEach {
            requireView().findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView).setSeekBarProgress(it, withAnimation = true)
        }

        // Runs after the replay, so an export draft ends up indeterminate whatever progress was
        // queued.
        if (loadingType == LoadingType.EXPORT_DRAFT) {
            requireView().findViewById<TextView>(R.id.loadingScreenCancelButton).visibility = View.GONE
            requireView().findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView).isIndeterminate = true
        }
    }

    fun setProgress(progress: Int) {
        // For example, setProgress(40) before the sheet is shown stores 40 in pendingProgress;
        // once the seek bar exists, the value is applied at once.
        if (view?.findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView) != null) {
            requireView().findViewById<AppCompatSeekBar>(R.id.loadingScreenProgressView).setSeekBarProgress(progress, withAnimation = true)
        } else {
            pendingProgress += progress
        }
    }
}
