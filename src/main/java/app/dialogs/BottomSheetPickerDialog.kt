/*
 * Shows a bottom sheet with an editable list of captions, shown at nearly full screen height and
 * not hideable by swiping. The list comes from a view model shared with the host activity.
 * Choosing a row seeks playback to that caption and selects it. Confirm saves the adapter's
 * caption texts and cancel does not, but both first update the editing caption's position. Tearing
 * down the view always clears the editing caption.
 */
@file:OptIn(KoinInternalApi::class)

package app.dialogs

import org.koin.core.annotation.KoinInternalApi
import org.koin.androidx.viewmodel.factory.KoinViewModelFactory
import org.koin.android.ext.android.getKoinScope
import org.koin.core.scope.Scope
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.createViewModelLazy
import app.captions.CaptionsAdapter
import app.databinding.SheetPickerBinding
import app.editor5.R.dimen as DimenRes
import app.fennenor.FenneNorEditorViewModel
import app.resources.R.id as IdRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomSheetPickerDialog : BottomSheetDialogFragment() {

    private var binding: SheetPickerBinding? = null

    // Shared with the hosting activity, created through the fragment's scope
    private val viewModel: FenneNorEditorViewModel by createViewModelLazy(
        viewModelClass = FenneNorEditorViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        factoryProducer = {
            KoinViewModelFactory(FenneNorEditorViewModel::class, koinScope)
        }
    )
    private var firstLoad = true

    /**
     * Built on first use. The first callback seeks, then selects, the tapped caption by id. The
     * second toggles caption playback.
     */
    private val adapter: CaptionsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CaptionsAdapter(
            { selectedCaption -> viewModel.run { seekToEditingCaption(selectedCaption.id); selectCaption(selectedCaption.id) } },
            { viewModel.toggleCaptionsPlayback() }
        )
    }

    /**
     * Evaluated when the fragment is constructed. The view model's factory lambda runs only when
     * the lazy delegate is first read, so by then this has been assigned.
     */
    private val koinScope: Scope = this.getKoinScope()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = SheetPickerBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    // Full screen height minus a fixed top offset
    private fun calculateSheetHeight() =
        Resources.getSystem().displayMetrics.heightPixels - resources.getDimension(DimenRes.sheet_top_offset).toInt()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // The cast throws if the dialog has no design_bottom_sheet view.
        dialog?.let { bottomSheetDialog ->
            val bottomSheet = bottomSheetDialog.findViewById<View>(IdRes.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(bottomSheet).apply {
                // The peek height equals the sheet's full height, so the collapsed state shows the
                // whole sheet.
                peekHeight = calculateSheetHeight()
                state = BottomSheetBehavior.STATE_COLLAPSED
                isHideable = false
            }
        }

        setupViews()
        observeSelection()
    }

    private fun requireBinding(): SheetPickerBinding =
        binding!!


    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Runs on every dismissal, cancel or confirm, after those handlers have already acted.
        viewModel.clearEditingCaption()
    }

    private fun setupViews() {
        with(requireBinding()) {
            // Matches the peek height set in onViewCreated.
            val params = root.layoutParams as ViewGroup.LayoutParams
            params.height = calculateSheetHeight()
            root.layoutParams = params
            captionsList.adapter = adapter
            cancelButton.setOnClickListener(::onCancelClicked)
            confirmButton.setOnClickListener(::onConfirmClicked)
        }
    }

    private fun onCancelClicked(v: View) {
        viewModel.updateEditingCaptionPosition()
        dialog?.dismiss()
    }

    private fun onConfirmClicked(v: View) {
        viewModel.updateEditingCaptionPosition()
        // Only confirm passes the adapter's current texts to the view model.
        viewModel.applyCaptionChanges(adapter.captionTexts)
        dialog?.dismiss()
    }

    private fun observeSelection() {
        viewModel.getCaptionsSegmentsLiveData().observe(viewLifecycleOwner) {
            adapter.submitList(it)
            // Scrolls only on the first emission, to the playable segment's index, so later list
            // updates keep the user's scroll position.
            if (firstLoad) {
                firstLoad = false
                viewModel.getPlayableSegmentLiveData().value?.let { selection ->
                    requireBinding().captionsList.scrollToPosition(selection.index())
                }
            }
        }
        // The rows' play buttons follow the preview: play while it is paused, pause while it plays.
        viewModel.captionsPlayerLiveData.observe(viewLifecycleOwner) { viewModel.publishCaptionsSegments() }
    }

    companion object {
        fun newInstance() = BottomSheetPickerDialog()
    }

}
