/*
 * Runs the captions panel as a bottom-sheet dialog whose content is driven by an activity-shared
 * view model. onViewCreated lifts the dim, registers observers and then wires click and touch
 * handlers. Each CaptionsState pushed by the view model selects one view set, and showOnlyViews
 * reveals that set out of panelViews. The style controls (alignment, fill, typeface list, color
 * list) are read back by buildStyleState into a CaptionsStyle that is sent to the view model. The
 * preview list is scrolled by the view model's playable segment and reports manual scrolling back
 * to it.
 */
package app.dialogs

import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.android.sdk.ve.timeline.captions.CaptionsStyleActionView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import app.captions.CaptionSegmentAdapter as CaptionsSegmentAdapter
import app.captions.ColorAdapter
import app.captions.LanguageAdapter
import app.captions.TypefaceAdapter
import app.editor3.ConfirmationDialogType
import app.databinding.CaptionsStyleBinding
import app.model.CaptionsState
import app.model.CaptionsStyle
import app.fennenor.FenneNorEditorViewModel
import files.showSnackbar
import app.textoverlay.TextOnVideoTypeface
import textstyle.TextAlignmentHtml as Alignment
import app.editor4.ColorProvider
import app.timeline.R
import java.lang.ref.WeakReference

class CaptionsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Backing field for the view binding. It is non-null only from onCreateView until
     * onDestroyView sets it back to null.
     */
    private var _binding: CaptionsStyleBinding? = null
    /**
     * Throws NullPointerException when read outside that window, for example from a callback that
     * arrives after onDestroyView.
     */
    private val binding: CaptionsStyleBinding
        get() = _binding!!
    /**
     * Koin's sharedViewModel scopes this to the host activity, so captions state is shared with
     * whatever else uses that activity's view model.
     */
    private val viewModel: FenneNorEditorViewModel by sharedViewModel()

    /**
     * A tap on a language row forwards only its language to the view model. The rows themselves
     * come from captionsListLiveData in observeViewModel.
     */
    private val languagesAdapter = LanguageAdapter { viewModel.selectLanguage(it.language) }
    /**
     * Lazy because calculateSheetHeight reads arguments and resources, which need an attached
     * fragment. It is built on first access.
     */
    private val previewAdapter by lazy(LazyThreadSafetyMode.NONE) {
        CaptionsSegmentAdapter(calculateSheetHeight())
    }

    /**
     * Alignment and fill changes push the whole current style. The two buttons switch between the
     * typeface list and the color list, so only one of them is visible at a time.
     */
    private val styleListener = object : CaptionsStyleActionView.ActionCallback {
        override fun onAlignmentChanged() {
            updateIconsRefresh()
        }

        override fun onTextFillChanged(fillBackground: Boolean) {
            updateIconsRefresh()
        }

        override fun onFirstClicked() {
            setTypefaceVisible(true)
            setTextColorVisible(false)
        }

        override fun onSecondClicked() {
            setTypefaceVisible(false)
            setTextColorVisible(true)
        }
    }

    /**
     * Comes from the arguments set in newInstance and defaults to 0 when the key is absent.
     * requireArguments throws if the fragment has no arguments at all.
     */
    private val peekHeight by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getInt(EXTRA_PEEK_HEIGHT, 0)
    }
    private val maxHeight by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getInt(EXTRA_MAX_HEIGHT, 0)
    }

    /**
     * Clicks go through selectFont, which both marks the typeface and pushes the updated style.
     */
    private val typefaceAdapter: TypefaceAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TypefaceAdapter { typeface ->
            selectFont(typeface)
        }
    }

    /**
     * The circle size is truncated to whole pixels. On creation the adapter is loaded with the
     * provider's colors and the first one is preselected, and first() throws on an empty list. A
     * click selects first and only then pushes the style, so buildStyleState sees the new color.
     */
    private val colorAdapter: ColorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        ColorAdapter(
            resources.getDimension(R.dimen.text_style_circle_size).toInt(),
        ) { index ->
            setColorIndex(index)
            updateIconsRefresh()
        }.apply {
            submitList(controller.colorList)
            selectColor(controller.colorList.first())
        }

    }

    /**
     * Injected lazily by Koin, so it resolves on first access inside colorAdapter even though it
     * is declared later.
     */
    private val controller: ColorProvider by inject()

    /**
     * Tells a user drag apart from programmatic scrolling. While dragging, captions mode is off.
     * When the drag comes to rest, the first visible position is pushed and the mode is turned
     * back on.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        // Holds the last non-settling scroll state. It is -1 before any state change.
        private var currentState = -1

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> viewModel.setCaptionsMode(false)
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // Sync the position only after the user scrolled the preview list manually
                    if (currentState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // Example: drag, settle, then idle keeps currentState at DRAGGING through
                        // settling, so the sync runs. A scroll started by scrollPreviewTo goes
                        // settle then idle with no drag, so it does not. The cast throws if the
                        // list uses another layout manager.
                        val visiblePosition =
                            (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        viewModel.setCaptionsPreviewScroll(visiblePosition)
                        viewModel.setCaptionsMode(true)
                    }
                }

                else -> Unit
            }
            // Ignore SCROLL_STATE_SETTLING
            currentState = if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
                newState
            } else {
                currentState
            }
        }

        // Fires for user and programmatic scrolls alike. findFirstVisibleItemPosition returns
        // RecyclerView.NO_POSITION (-1) when no item is shown, and that value is forwarded as is.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val visiblePosition =
                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            viewModel.updatePreviewPosition(visiblePosition)
        }
    }

    /**
     * Twice the preview item offset, truncated to whole pixels.
     */
    val snapOffset: Int by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.captions_preview_item_offset).toInt() * 2
    }

    /**
     * One scroller instance is reused for every smooth scroll. Only its target position changes
     * between uses.
     */
    private val smoothScroller by lazy(LazyThreadSafetyMode.NONE) {
        object : LinearSmoothScroller(context) {
            override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                // SNAP_TO_START makes super return the distance that aligns the item's start with
                // the list start.
                val dx = super.calculateDxToMakeVisible(view, snapPreference)
                // Adds snapOffset to the snap distance so the target item stops snapOffset from the
                // start edge. For example, with snapOffset 16: dx -100 becomes -84, dx 40 becomes
                // 56, and dx 0 becomes 16.
                return dx + snapOffset
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Milliseconds per pixel, which means 150 ms per inch of travel. At 480 dpi that
                // is 0.3125 ms per pixel, so a 480 px scroll takes about 150 ms.
                return 150f / displayMetrics.densityDpi
            }

            override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
        }
    }

    /**
     * The views that the state observer toggles. showOnlyViews hides every member not in the
     * target set. Being lazy, it captures the views of the binding that exists on first access.
     */
    private val panelViews by lazy {
        with(binding) {
            setOf(
                captionsLanguagesList,
                captionsLanguageSwitch,
                captionsTitle,
                closeButton,
                doneButton,
                captionsPreviewList,
                captionsDivider,
                captionsEditRemove,
                captionsEditSelectAll,
                captionsSwitchButton,
                captionsPlayerAdd,
                captionsWaitingText,
                captionsStyle,
                captionsTextTypefaceRecyclerView,
                captionsTextColorRecyclerView,
                captionsImportCounter,
                captionsProgressTitle,
                captionProgress,
                captionsTextColorRecyclerView,
                captionsTextTypefaceRecyclerView,
                captionsStartImage,
                captionsStartText,
                captionsEditList
            )
        }
    }

    /**
     * The set shown in the Start state.
     */
    private val textColorViews by lazy {
        with(binding) {
            setOf(
                captionsTitle,
                closeButton,
                captionsLanguageSwitch,
                captionsDivider,
                captionsStartImage,
                captionsStartText,
                captionsEditList
            )
        }
    }
    /**
     * The set shown in the Progress state, including the progress bar, its title and the import
     * counter.
     */
    private val typefaceViews by lazy {
        with(binding) {
            setOf(
                captionsTitle,
                captionsLanguageSwitch,
                closeButton,
                captionsImportCounter,
                captionsProgressTitle,
                captionProgress,
                captionsDivider
            )
        }
    }

    /**
     * The set shown in the Editing state, with the preview list and the edit actions.
     */
    private val styleViews by lazy {
        with(binding) {
            setOf(
                captionsTitle,
                closeButton,
                doneButton,
                captionsPlayerAdd,
                captionsLanguageSwitch,
                captionsSwitchButton,
                captionsEditSelectAll,
                captionsEditRemove,
                captionsDivider,
                captionsPreviewList
            )
        }
    }

    /**
     * The set shown in the Waiting state.
     */
    private val colorViews by lazy {
        with(binding) {
            setOf(
                captionsTitle,
                closeButton,
                captionsLanguageSwitch,
                captionsDivider,
                captionsWaitingText
            )
        }
    }

    /**
     * The set shown in LanguageSelection: only the language list and the done button.
     */
    private val languagePickerViews by lazy {
        with(binding) {
            setOf(
                captionsLanguagesList,
                doneButton
            )
        }
    }

    /**
     * The set shown in StyleEditing, where the style view replaces the preview list.
     */
    private val editingViews by lazy {
        with(binding) {
            setOf(
                captionsTitle,
                closeButton,
                doneButton,
                captionsStyle
            )
        }
    }

    companion object {
        private const val EXTRA_PEEK_HEIGHT = "PEEK_HEIGHT"
        private const val EXTRA_MAX_HEIGHT = "MAX_HEIGHT"

        /**
         * Both values end up as layout heights, so they are pixel sizes.
         */
        fun newInstance(peekHeight: Int, maxHeight: Int): CaptionsBottomSheet =
            CaptionsBottomSheet().apply {
                arguments = bundleOf(
                    EXTRA_PEEK_HEIGHT to peekHeight,
                    EXTRA_MAX_HEIGHT to maxHeight
                )
            }
    }

    /**
     * Returns the top of the window's visible display frame. The Rect starts at zero, so this is 0
     * when there is no activity or window.
     */
    private fun getStatusBarHeight(): Int {
        val statusBarRect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(statusBarRect)
        return statusBarRect.top
    }

    /**
     * Peek height minus the title and bottom-bar dimensions, truncated toward zero. Example: peek
     * 800 with dimensions 120.5 and 200 gives 479.5, so 479. A small peek height yields a negative
     * value.
     */
    private fun calculateSheetHeight(): Int {
        return (peekHeight - resources.getDimension(R.dimen.text_style_title_bottom) -
                resources.getDimension(R.dimen.text_style_bottom_height)).toInt()
    }

    /**
     * Snapshot of what the controls show right now. Alignment and fill come from the style view,
     * and the typeface position and checked color come from the adapters.
     */
    private fun buildStyleState(): CaptionsStyle {
        return with(binding.captionsStyle) {
            CaptionsStyle(
                currentTextAlignment,
                typefaceAdapter.getSelectedPosition(),
                textFillBackground,
                colorAdapter.getCheckedColor()
            )
        }
    }

    /**
     * Applies the snapshot to the current caption, so it must run after the control state is
     * updated.
     */
    private fun updateIconsRefresh() {
        val style = buildStyleState()
        viewModel.applyCaptionsStyleToCurrent(style)
    }

    private fun setColorIndex(index: Int) {
        colorAdapter.selectColor(index)
    }

    /**
     * The order matters: buildStyleState reads the adapter's selection, so the typeface must be
     * marked before the push.
     */
    private fun selectFont(typeface: TextOnVideoTypeface) {
        typefaceAdapter.selectTypeface(typeface)
        updateIconsRefresh()
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space in the layout. The button's activated
     * state mirrors the list.
     */
    private fun setTextColorVisible(visible: Boolean) {
        with(binding) {
            captionsStyle.binding.btnTextColor.isActivated = visible
            captionsTextColorRecyclerView.visibility =
                if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setTypefaceVisible(visible: Boolean) {
        with(binding) {
            captionsStyle.binding.btnTypeface.isActivated = visible
            captionsTextTypefaceRecyclerView.visibility =
                if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Clears only the local controls to default alignment, no typeface, no fill and no color. The
     * view model is not told here.
     */
    private fun resetTextStyle() {
        with(binding) {
            captionsStyle.currentTextAlignment = Alignment.default
            typefaceAdapter.clearSelection()
            captionsStyle.textFillBackground = false
            colorAdapter.clearSelection()
        }
    }

    /**
     * In captions mode it dismisses and pops only when the parent back stack has at least two
     * entries, and otherwise does nothing. Outside captions mode it always dismisses.
     */
    private fun dismissDialog() {
        if (viewModel.isCaptionsMode()) {
            val manager = parentFragmentManager
            if (manager.backStackEntryCount >= 2) {
                dialog?.dismiss()
                manager.popBackStack()
            }
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Shared by the back key and the close button. StyleEditing hands the snapshot to
     * restoreCaptionsStyle, returns to Editing and clears the controls. Editing asks for
     * confirmation before discarding. Any other state closes the sheet.
     */
    fun onCloseRequested() {
        when (viewModel.captionsState.value) {
            is CaptionsState.StyleEditing -> {
                viewModel.restoreCaptionsStyle(buildStyleState())
                viewModel.setCaptionsState(CaptionsState.Editing)
                resetTextStyle()
            }

            is CaptionsState.Editing -> {
                viewModel.getDialogHost()
                    .show(
                        frameSpec = ConfirmationDialogType.DISCARD_CAPTIONS,
                        onConfirmListener = { viewModel.discardCaptions() },
                        context = WeakReference(requireContext()),
                        fragmentManager = childFragmentManager
                    )
            }

            else -> dismissDialog()
        }
    }

    /**
     * Reassigning layoutParams makes the view request a new layout, so the changed heights take
     * effect.
     */
    private fun applyLayoutHeights(binding: CaptionsStyleBinding, peekHeight: Int) {
        // Update background height
        with(binding.background) {
            layoutParams.height = maxHeight
            layoutParams = layoutParams
        }

        // Update main container height
        with(binding.container) {
            layoutParams.height = peekHeight
            layoutParams = layoutParams
        }

        // Update progress position
        with(binding.captionProgress) {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            val dimension = this@CaptionsBottomSheet.resources
                .getDimension(R.dimen.captions_add_button_padding)
                .toInt()
            // Integer math. Example: peek 600 and padding 40 give (600 - 20) / 2 = 290.
            layoutParams.topMargin = (peekHeight - dimension / 2) / 2
            this.layoutParams = layoutParams
        }
    }

    /**
     * Views passed in that are not in panelViews are still made visible. Hidden views use
     * INVISIBLE, so the layout does not shift.
     */
    private fun showOnlyViews(views: Set<View>) {
        val toGone = panelViews.toMutableSet().apply { removeAll(views) }
        toGone.forEach { it.visibility = View.INVISIBLE }
        views.forEach { it.visibility = View.VISIBLE }
    }

    /**
     * Does nothing when the list has no layout manager yet.
     */
    private fun scrollPreviewTo(view: RecyclerView, position: Int) {
        with(smoothScroller) {
            targetPosition = position
            view.layoutManager?.startSmoothScroll(this)
        }
    }

    /**
     * The behavior's peek height is set from the maxHeight argument. The parameter only drives the
     * view heights. The binding access throws if the view is gone.
     */
    fun updatePeekHeight(peekHeight: Int) {
        dialog?.findViewById<View>(R.id.design_bottom_sheet)
            ?.let {
                BottomSheetBehavior.from(it).apply {
                    this.peekHeight = this@CaptionsBottomSheet.maxHeight
                }
            }

        applyLayoutHeights(binding, peekHeight)
    }

    /**
     * Sizes the layout from the argument peek height before attaching adapters and handlers.
     */
    private fun setupListeners() = with(binding) {
        applyLayoutHeights(binding, peekHeight)
        captionsLanguagesList.adapter = languagesAdapter
        captionsPreviewList.adapter = previewAdapter

        captionsSwitchButton.setOnClickListener { onSwitchClick(it) }
        captionsLanguageSwitch.setOnClickListener {
            viewModel.setCaptionsState(CaptionsState.LanguageSelection)
        }
        captionsPlayerAdd.setOnClickListener { onAddClick(it) }
        closeButton.setOnClickListener { onEditClick(it) }
        doneButton.setOnClickListener { onPlayClick(it) }
        captionsEditRemove.setOnClickListener { onDeleteAllClick(it) }
        captionsEditList.setOnClickListener { onApplyClick(it) }
        captionsEditSelectAll.setOnClickListener { onSelectAllClick(it) }
        captionsStyle.actionCallback = styleListener
        captionsTextTypefaceRecyclerView.adapter = typefaceAdapter
        captionsTextColorRecyclerView.adapter = colorAdapter
        // Read once here, so the touch shift keeps this value for the life of the view.
        val statusBarHeight = getStatusBarHeight()
        // Pass touches on the background to the activity, shifted by the status bar height
        background.setMotionEventListener { event ->
            event.setLocation(event.x, event.y + statusBarHeight)
            // The event's y is moved down by the status bar height before it is handed to the
            // activity.
            requireActivity().dispatchTouchEvent(event)
        }
        // Consume touches so they do not reach the views behind the container
        container.setOnTouchListener { _, _ -> true }

        // Shows the no-captions warning only for events whose content has not been handled yet. It
        // needs the dialog window's decor view to anchor the snackbar.
        viewModel.captionsDialogEvents.observe(viewLifecycleOwner, Observer { event ->
            event?.getContentIfNotHandled()?.let {
                dialog?.window?.decorView?.let { view ->
                    val message = getString(R.string.captions_no_captions_warning)
                    showSnackbar(view, snackbarAnchor, message)
                }
            }
        })
    }

    private fun onApplyClick(view: View) {
        viewModel.applyChanges()
    }

    /**
     * Enters StyleEditing with captions mode off. It applies the current control snapshot, then
     * opens the typeface list and closes the color list.
     */
    private fun onSelectAllClick(view: View) {
        viewModel.setCaptionsState(CaptionsState.StyleEditing)
        viewModel.setCaptionsMode(false)
        viewModel.applyCaptionsStyle(buildStyleState())
        setTextColorVisible(false)
        setTypefaceVisible(true)
    }

    /**
     * Acts as the done button. In LanguageSelection it removes the selected caption, and in
     * StyleEditing it commits the style and returns to Editing. Any other state saves, toggles
     * playback and closes.
     */
    private fun onPlayClick(view: View) {
        val currentState = viewModel.captionsState.value
        when (currentState) {
            is CaptionsState.LanguageSelection -> {
                viewModel.removeSelectedCaption()
            }

            is CaptionsState.StyleEditing -> {
                viewModel.updateCaptionsLanguage(buildStyleState())
                viewModel.setCaptionsState(CaptionsState.Editing)
            }

            else -> {
                viewModel.saveCaptions()
                viewModel.toggleCaptionsPlayback()
                dialog?.dismiss()
            }
        }
    }

    /**
     * The picker is shown on the activity's fragment manager, not on this dialog's child manager.
     */
    private fun onSwitchClick(view: View) {
        viewModel.setCaptionsMode(false)
        BottomSheetPickerDialog.newInstance()
            .show(requireActivity().supportFragmentManager, "CaptionsEditingBottomSheet")
    }

    private fun onEditClick(view: View) {
        onCloseRequested()
    }

    /**
     * On confirm: delete all captions, notify the parent if it implements the delete callback,
     * discard pending changes, then close following dismissDialog's back-stack rule.
     */
    private fun onDeleteAllClick(view: View) {
        viewModel.getDialogHost()
            .show(
                frameSpec = ConfirmationDialogType.DELETE_ALL_CAPTIONS,
                onConfirmListener = {
                    viewModel.deleteAllCaptions()
                    (parentFragment as? CaptionsDeleteDialog.Callback)?.onDeleteAll()
                    viewModel.discardCaptionChanges()
                    dismissDialog()
                },
                context = WeakReference(requireContext()),
                fragmentManager = childFragmentManager
            )
    }

    private fun onAddClick(view: View) {
        viewModel.addCaption()
    }

    /**
     * Every LiveData observer is tied to viewLifecycleOwner, so each one stops when the view is
     * destroyed.
     */
    private fun observeViewModel() {
        viewModel.captionsLanguageLiveData.observe(viewLifecycleOwner) { data ->
            binding.captionsLanguageSwitch.text = data.text
        }
        viewModel.captionsListLiveData.observe(viewLifecycleOwner) {
            languagesAdapter.submitList(it)
        }
        viewModel.captionsSourceLiveData.observe(viewLifecycleOwner) {
            previewAdapter.submitList(it)
        }
        // Smooth selections use the offset snapping scroller. Other selections jump directly with
        // no offset.
        viewModel.getPlayableSegmentLiveData().observe(viewLifecycleOwner) { selection ->
            Log.d("CaptionsProcessor", "Scroll to segment = $selection")
            if (selection.isSmooth()) {
                scrollPreviewTo(binding.captionsPreviewList, selection.index())
            } else {
                binding.captionsPreviewList.scrollToPosition(selection.index())
            }
        }
        viewModel.captionsPlayerLiveData.observe(viewLifecycleOwner) { isPlaying ->
            binding.captionsPlayerAdd.isSelected = isPlaying
        }
        viewModel.captionsAddedLiveData.observe(viewLifecycleOwner) { binding.captionsPlayerAdd.isActivated = it }
        // Each state shows exactly one predefined view set. Progress also updates the bar and the
        // counter text from the same progress value.
        viewModel.captionsState.observe(viewLifecycleOwner) { action ->
            Log.d("CaptionsProcessor", "Received captions action state = $action")
            with(binding) {
                when (action) {
                    is CaptionsState.Progress -> {
                        showOnlyViews(typefaceViews)
                        captionProgress.setProgress(action.progress)
                        captionsImportCounter.text =
                            resources.getString(R.string.captions_importing_video, action.progress)
                    }
                    CaptionsState.Waiting -> showOnlyViews(colorViews)
                    CaptionsState.Start -> showOnlyViews(textColorViews)
                    CaptionsState.Editing -> showOnlyViews(styleViews)
                    CaptionsState.LanguageSelection -> showOnlyViews(languagePickerViews)
                    CaptionsState.StyleEditing -> showOnlyViews(editingViews)
                }
            }
        }
        // Runs after the list update is applied. A non-empty list selects its first font, which
        // also pushes the style to the view model.
        viewModel.fontsLiveData.observe(viewLifecycleOwner) { typefaces ->
            typefaceAdapter.submitList(typefaces) {
                if (typefaces.isNotEmpty()) {
                    selectFont(typefaces.first())
                }
            }
        }
        // Collection pauses while the fragment is below STARTED. A visible state goes through
        // dismissDialog's back-stack rule, and any other state dismisses directly.
        lifecycleScope.launchWhenStarted {
            viewModel.captionsStateFlow.collect { state ->
                if (state.isVisible()) {
                    dismissDialog()
                } else {
                    dialog?.dismiss()
                }
            }
        }
        // When captions are unavailable, every scroll listener on the preview list is removed, not
        // just this one.
        viewModel.captionsAvailableLiveData.observe(viewLifecycleOwner) { isAvailable ->
            if (isAvailable) {
                binding.captionsPreviewList.addOnScrollListener(scrollListener)
            } else {
                binding.captionsPreviewList.clearOnScrollListeners()
            }
        }
        // Mirrors the view model's style into the controls without pushing it back, and scrolls
        // both lists to their selected entries. A null value is ignored.
        viewModel.captionsStyleLiveData.observe(viewLifecycleOwner) { value ->
            value?.apply {
                binding.captionsStyle.currentTextAlignment = alignment
                typefaceAdapter.selectPosition(typeface)
                binding.captionsTextTypefaceRecyclerView.scrollToPosition(typefaceAdapter.getSelectedPosition())
                binding.captionsStyle.textFillBackground = fillBackground
                colorAdapter.selectColor(color)
                binding.captionsTextColorRecyclerView.scrollToPosition(colorAdapter.selectedPosition)
            }
        }
    }

    /**
     * Routes the back key through onCloseRequested instead of the default cancel.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return object :
            BottomSheetDialog(requireContext(), theme) {

            override fun onBackPressed() {
                onCloseRequested()
            }

        }.apply {
            setOnShowListener {
                findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
                    // The container draws nothing of its own: the video shows above the panel.
                    bottomSheet.background = null
                    // Uses the maxHeight argument as the peek height and starts collapsed. The
                    // sheet cannot be hidden, and outside touches do not cancel it.
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.apply {
                        this.peekHeight = this@CaptionsBottomSheet.maxHeight
                        state = BottomSheetBehavior.STATE_COLLAPSED
                        isHideable = false
                    }
                    setCanceledOnTouchOutside(false)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CaptionsStyleBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Stops captions in the view model before the binding is dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("CaptionsBottomSheet", "Destroy view")
        viewModel.stopCaptions()
        _binding = null
    }

    /**
     * Clearing FLAG_DIM_BEHIND leaves the content behind the sheet undimmed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        observeViewModel()
        setupListeners()
    }
}
