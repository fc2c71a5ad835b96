package app.picker.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.os.bundleOf
import app.resources.R.id as DraftIds
import app.resources.R.string as ShareStrings
import app.ui.databinding.AdvancedAudioVolumeBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import files.doOnClick

/**
 * Bottom sheet with two volume sliders. The callback gets each change as it happens, and gets the
 * starting volumes back on close or cancel so it can restore them.
 */
class AdvancedAudioVolumeBottomSheet : BottomSheetDialogFragment() {
    /**
     * Implemented by the parent fragment or the host. When neither implements it, every call below
     * is skipped.
     */
    interface AdvancedAudioVolumeCallback {
        fun onOriginalVolumeChanged(volumePercent: Int)
        fun onAdditionalVolumeChanged(volumePercent: Int)
        fun onApply(previousOriginalVolume: Int?, previousAdditionalVolume: Int?)
        fun onDone()
        fun onTrackingChanged(isTracking: Boolean)
    }

    companion object {
        private const val EXTRA_DIALOG_HEIGHT = "EXTRA_DIALOG_HEIGHT"
        private const val EXTRA_VOLUME_PARAMS = "EXTRA_VOLUME_PARAMS"

        /**
         * A dialogHeight of 0 or less keeps the sheet's measured height (see configureSheet).
         */
        fun create(
            dialogHeight: Int = 0,
            params: PipVolumeParams,
        ): AdvancedAudioVolumeBottomSheet {
            return AdvancedAudioVolumeBottomSheet().apply {
                k2(
                    bundleOf(
                        EXTRA_DIALOG_HEIGHT to dialogHeight,
                        EXTRA_VOLUME_PARAMS to params,
                    )
                )
            }
        }
    }

    /**
     * The volumes go straight into the seek bars as progress, so they share the bars' range. An
     * unavailable track still shows its volume, but its controls are disabled.
     */
    data class PipVolumeParams(
        val originalVolume: Int,
        val originalAvailable: Boolean,
        val additionalVolume: Int,
        val additionalAvailable: Boolean,
    ) : Parcelable {
        override fun describeContents(): Int = 0

        /**
         * Booleans are written as ints. ParamsCreator must read the fields in exactly this order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(originalVolume)
            out.writeInt(if (originalAvailable) 1 else 0)
            out.writeInt(additionalVolume)
            out.writeInt(if (additionalAvailable) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PipVolumeParams> = ParamsCreator()
        }

        class ParamsCreator : Parcelable.Creator<PipVolumeParams> {
            /**
             * Any non-zero int reads back as true.
             */
            override fun createFromParcel(parcel: Parcel): PipVolumeParams =
                PipVolumeParams(
                    originalVolume = parcel.readInt(),
                    originalAvailable = parcel.readInt() != 0,
                    additionalVolume = parcel.readInt(),
                    additionalAvailable = parcel.readInt() != 0,
                )

            override fun newArray(size: Int): Array<PipVolumeParams?> = arrayOfNulls(size)
        }
    }

    /**
     * Lazy, so the arguments are read on first use only. There is no locking because every use is
     * in a lifecycle callback or a view listener.
     */
    private val dialogHeight by lazy(LazyThreadSafetyMode.NONE) {
        d2().getInt(EXTRA_DIALOG_HEIGHT)
    }
    private val volumeParams by lazy(LazyThreadSafetyMode.NONE) {
        // Throws when the params are absent. create() always puts them.
        requireNotNull(d2().getParcelable<PipVolumeParams>(EXTRA_VOLUME_PARAMS))
    }

    private var callback: AdvancedAudioVolumeCallback? = null
    private var binding: AdvancedAudioVolumeBinding? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback comes from the parent fragment first, then from the host context
        callback = when {
            o0() is AdvancedAudioVolumeCallback -> o0() as AdvancedAudioVolumeCallback
            Z() is AdvancedAudioVolumeCallback -> Z() as AdvancedAudioVolumeCallback

            // Neither source implements the callback. The log says whether the host is missing.
            // The sheet still works, but nobody receives the changes.
            Z() == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }

            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${AdvancedAudioVolumeCallback::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = BottomSheetDialog(e2(), C2())
        // Touching outside does not cancel the sheet.
        dialog.setCanceledOnTouchOutside(false)
        // Sizing waits until the sheet is shown, when the sheet view exists and has been measured.
        dialog.setOnShowListener { dialogInterface: DialogInterface? ->
            configureSheet(dialog, dialogInterface)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The binding exists only until h1 clears it. Every use goes through binding?, so nothing
        // happens without a view.
        binding = AdvancedAudioVolumeBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun h1() {
        super.h1()
        binding = null
    }

    override fun i1() {
        // Dropped here so that nothing reaches the callback after this point.
        callback = null
        super.i1()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling hands back the starting volumes so the caller can restore them
        callback?.onApply(
            if (volumeParams.originalAvailable) volumeParams.originalVolume else null,
            if (volumeParams.additionalAvailable) volumeParams.additionalVolume else null,
        )
    }

    private fun configureSheet(dialog: BottomSheetDialog, dialogInterface: DialogInterface?) {
        // If the sheet view isn't found, its size and behaviour stay unchanged, but the listeners
        // are still set.
        val bottomSheet = dialog.findViewById<View>(DraftIds.bottomSheet)
        if (bottomSheet != null) {
            // Uses the requested height, or the measured one when none was given
            val contentHeight = if (dialogHeight > 0) dialogHeight else bottomSheet.measuredHeight
            bottomSheet.layoutParams.height = contentHeight
            bottomSheet.requestLayout()

            BottomSheetBehavior.from(bottomSheet).apply {
                x0(contentHeight)
                p0(false)
            }
        }

        setupListeners()
    }

    /**
     * Runs before any listener is attached, so setting progress here reports nothing to the
     * callback.
     */
    private fun applyVolumeState() {
        binding?.run {
            originalSeekBar.isEnabled = volumeParams.originalAvailable
            originalValueText.isEnabled = volumeParams.originalAvailable
            originalLabel.isEnabled = volumeParams.originalAvailable
            originalSeekBar.progress = volumeParams.originalVolume
            showVolumeLabel(originalValueText, volumeParams.originalVolume)

            additionalSeekBar.isEnabled = volumeParams.additionalAvailable
            additionalValueText.isEnabled = volumeParams.additionalAvailable
            additionalLabel.isEnabled = volumeParams.additionalAvailable
            additionalSeekBar.progress = volumeParams.additionalVolume
            showVolumeLabel(additionalValueText, volumeParams.additionalVolume)
        }
    }

    private fun setupListeners() {
        applyVolumeState()
        binding?.run {
            // Close reports the starting volumes, the same as cancel. A track that isn't available
            // is reported as null.
            volumeCloseButton.doOnClick {
                callback?.onApply(
                    if (volumeParams.originalAvailable) volumeParams.originalVolume else null,
                    if (volumeParams.additionalAvailable) volumeParams.additionalVolume else null,
                )
                y2()
            }
            // Done keeps the current volumes, so there is no restore.
            volumeDoneButton.doOnClick {
                callback?.onDone()
                y2()
            }

            originalSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is ignored, so programmatic changes also update the label and notify
                // the callback.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    showVolumeLabel(binding?.originalValueText, progress)
                    callback?.onOriginalVolumeChanged(progress)
                }

                // Both sliders report to the same tracking flag: true on touch, false on release.
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    callback?.onTrackingChanged(true)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    callback?.onTrackingChanged(false)
                }
            })

            additionalSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    showVolumeLabel(binding?.additionalValueText, progress)
                    callback?.onAdditionalVolumeChanged(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    callback?.onTrackingChanged(true)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    callback?.onTrackingChanged(false)
                }
            })
        }
    }

    /**
     * Fills the volumeLabel string with the value, for example 75.
     */
    private fun showVolumeLabel(target: TextView?, value: Int) {
        target?.text = getString(ShareStrings.volumeLabel, value)
    }
}
