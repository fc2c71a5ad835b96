/*
 * Shows the layouts as a horizontal list in a bottom sheet. The list is fed from the view model of
 * the parent CameraFragment, so the dialog must be added through that fragment's child fragment
 * manager. Each tap goes back to the view model through selectPipLayout, which drives the next
 * list emission. Dismissing resets the view model's view state.
 */
package app.pip

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.domain.PipLayoutSettings
import app.camera2.CameraFragment
import app.draft2.CheckableData
import app.ui.adapters.LayoutAdapter
import gallery.LayoutItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Lists the camera's PiP layouts; a tap selects one. Shown over the camera screen as its child.
 */
class PipSettingsDialog : BottomSheetDialogFragment() {

    /**
     * Resolved on every access, so it throws if the dialog is not attached as a child of a
     * CameraFragment.
     */
    private val viewModel get() = (requireParentFragment() as CameraFragment).viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast assumes every item the adapter reports came from a PipLayoutSettings list.
        val adapter = LayoutAdapter { viewModel.selectPipLayout(it as PipLayoutSettings) }
        viewModel.getPipLayouts().observe(viewLifecycleOwner) { layouts ->
            adapter.submitList(layouts.map { CheckableData<LayoutItem>(it.data, it.checked) })
        }
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context, RecyclerView.HORIZONTAL, false)
            setBackgroundResource(app.colors.R.color.black)
            this.adapter = adapter
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Checks the parent first so dismissing without a CameraFragment parent skips the reset
        // instead of throwing in the cast.
        if (parentFragment is CameraFragment) viewModel.resetViewState()
    }

    companion object {
        fun newInstance() = PipSettingsDialog()
    }
}
