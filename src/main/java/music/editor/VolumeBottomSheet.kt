/*
 * Bottom sheet for adjusting a volume with a seek bar, reporting changes to its parent fragment or
 * host context through Callback. newInstance supplies the starting volume and whether the controls
 * are enabled, and both are read lazily from the arguments. Wiring waits until the dialog is
 * shown: onDialogShow fixes the sheet height, then setupListeners installs handlers and
 * updateControls fills in the initial state. Views come from a per-fragment cache that
 * onDestroyView empties.
 */
package music.editor

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.os.bundleOf
import app.editor5.R.layout as LayoutIds
import app.editor5.R.string as StringIds
import app.editor5.R.id as ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import files.setOnClick

class VolumeBottomSheet : BottomSheetDialogFragment() {

    /**
     * Read on first use, so the arguments must already be set, as newInstance does. A missing key
     * yields 0.
     */
    private val volume by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getInt("EXTRA_VOLUME")
    }
    private val available by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getBoolean("EXTRA_AVAILABLE", false)
    }

    private var callback: Callback? = null

    private val views = mutableMapOf<Int, View>()

    /**
     * Progress is assigned after setupListeners has attached the seek bar listener, so moving from
     * the default position is also reported through onVolumeChanged.
     */
    private fun updateControls() {
        (findCachedView(ViewIds.volumeSeekBar) as AppCompatSeekBar).isEnabled = available

        (findCachedView(ViewIds.volumeSeekBar) as AppCompatSeekBar?)?.progress = volume

        (findCachedView(ViewIds.volumeValueText) as TextView).isEnabled = available
        (findCachedView(ViewIds.volumeTitleText) as TextView).isEnabled = available

        updateVolumeLabel(volume)
    }

    private fun setupListeners() {
        (findCachedView(ViewIds.volumeCloseButton) as AppCompatImageView).setOnClick {
            // Reports the volume given at creation, not the slider's current position, or null
            // when the controls were disabled.
            callback?.onCloseClicked(if (available) volume else null)
            dismiss()
        }

        (findCachedView(ViewIds.volumeDoneButton) as AppCompatImageView).setOnClick {
            callback?.onDoneClicked()
            dismiss()
        }

        (findCachedView(ViewIds.volumeSeekBar) as AppCompatSeekBar?)?.apply {
            setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Runs for user drags and programmatic changes alike, because fromUser is
                        // not checked.
                        updateVolumeLabel(progress)

                        callback?.onVolumeChanged(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        callback?.onTrackingChanged2(true)
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        callback?.onTrackingChanged2(false)
                    }
                }
            )
        }

        updateControls()
    }

    private fun onDialogShow(bs: BottomSheetDialog, di: DialogInterface) {
        bs.findViewById<View>(ViewIds.bottomSheetContainer)?.apply {
            val bsBehavior = BottomSheetBehavior.from(this)
            // Peek height equals the container's measured height, so the sheet opens fully, and it
            // cannot be swiped away.
            bsBehavior.peekHeight = measuredHeight
            bsBehavior.isHideable = false
        }

        // Runs on every show, so each time the listeners are reattached and the controls reset to
        // the initial volume.
        setupListeners()
    }

    private fun updateVolumeLabel(progress: Int) {
        (findCachedView(ViewIds.volumeValueText) as TextView?)?.text = getString(StringIds.volumeValue, progress)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cleared first so a failed lookup never keeps a callback from an earlier host. A parent
        // fragment takes priority over the context.
        callback = null
        when {
            parentFragment is Callback -> {
                callback = parentFragment as Callback
            }
            getContext() is Callback -> {
                callback = getContext() as Callback
            }
            getContext() == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${Callback::class.java.simpleName} callback")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            // Together with isHideable = false, this means the sheet closes through its buttons
            // rather than an outside tap or a swipe.
            setCanceledOnTouchOutside(false)
            setOnShowListener { dialog -> onDialogShow(this, dialog) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.editVolume, container, false)
    }

    override fun onDetach() {
        callback = null
        super.onDetach()
    }

    fun clearViews() {
        views.clear()
    }

    /**
     * Only found views are stored. Before onCreateView or after onDestroyView, getView() is null,
     * so lookups return null.
     */
    fun findCachedView(id: Int): View? {
        var view = views[id]
        if (view == null) {
            view = getView()?.findViewById(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The cached views belong to the destroyed hierarchy. Clearing them keeps them from being
        // returned once the view is recreated.
        clearViews()
    }

    interface Callback {
        fun onVolumeChanged(progress: Int)
        fun onTrackingChanged2(isStarted: Boolean)
        fun onCloseClicked(value: Int?)
        fun onDoneClicked()
    }

    companion object {
        /**
         * These argument keys must match the keys read by volume and available.
         */
        fun newInstance(volume: Int, available: Boolean) =
            VolumeBottomSheet().apply {
                arguments = bundleOf(
                    "EXTRA_VOLUME" to volume,
                    "EXTRA_AVAILABLE" to available
                )
            }
    }
}
