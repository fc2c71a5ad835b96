/*
 * Shows a bottom sheet that lists the interaction kinds the editor configuration enables, in a
 * two-column grid, and hands a picked kind to the activity-scoped editor view model. Views are
 * looked up by id once and cached until the view is destroyed. Setup runs in onViewCreated, but
 * the peek height is computed only when the dialog is shown, because it adds up measured view
 * heights. Closing with the close button or by cancelling tells the editor fragment its layout is
 * ready; picking an item only posts it and dismisses.
 */
@file:OptIn(KoinInternalApi::class)

package interaction

import org.koin.core.annotation.KoinInternalApi
import org.koin.androidx.viewmodel.factory.KoinViewModelFactory
import org.koin.android.ext.android.getKoinScope
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.editor4.Offset
import app.editor4.OffsetItemDecoration
import editor.EditorViewModel
import ext.findEditorFragment
import ext.setPeekHeight
import app.editor3.PollKind
import res.R.dimen as DimenRes
import res.R.layout as Layouts
import res.R.id as ViewIds

class InteractionBottomSheet : BottomSheetDialogFragment() {
    /**
     * Id-to-view cache filled by getViewFromCache; it is cleared in onDestroyView so views from a
     * destroyed hierarchy are never handed out.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The Koin scope is looked up once while the fragment is constructed, and the view model is
     * owned by the activity, so this sheet shares one EditorViewModel instance with other screens
     * of that activity.
     */
    private val viewModel by run {
        val koinScope = this.getKoinScope()
        viewModels<EditorViewModel>(
            ownerProducer = { requireActivity() },
            factoryProducer = { KoinViewModelFactory(EditorViewModel::class, koinScope) },
        )
    }

    private var behavior: BottomSheetBehavior<View>? = null

    companion object {
        fun newInstance(): InteractionBottomSheet = InteractionBottomSheet()
    }

    /**
     * These lazy values read resources, so they must first be touched after the fragment is
     * attached; NONE is enough because they are used on the main thread only.
     */
    private val bottomMargin by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(DimenRes.interactionsBottomMargin)
    }

    private val itemMargin by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(DimenRes.interactionItemMargin)
    }

    private val viewMargin by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(DimenRes.interactionsViewMargin)
    }

    /**
     * Built only when first assigned to the grid. Enabled kinds are added in a fixed order (poll,
     * interest, quiz, question), so with quiz disabled the list is POLL, INTEREST, QUESTION.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) {
        val itemWidth = calculateItemWidth(itemMargin, viewMargin)

        val activeItemTypes = mutableListOf<PollKind>()
        with(viewModel.editorConfig) {
            if (isPollEnabled()) activeItemTypes.add(PollKind.POLL)
            if (isInterestEnabled()) activeItemTypes.add(PollKind.INTEREST)
            if (isQuizEnabled()) activeItemTypes.add(PollKind.QUIZ)
            if (isQuestionEnabled()) activeItemTypes.add(PollKind.QUESTION)
        }

        Scaler(itemWidth, activeItemTypes, ::onInteractionClick)
    }

    private val closeClickListener = View.OnClickListener {
        closeSheet()
    }

    /**
     * Notifying the editor fragment before dismiss lets it restore its layout; if no editor
     * fragment is found, the sheet is still dismissed.
     */
    private fun closeSheet() {
        (requireActivity().supportFragmentManager
            .findEditorFragment())?.onLayoutReady()
        dismiss()
    }

    // Two columns, each sharing the screen width left after item and view margins.
    private fun calculateItemWidth(itemMargin: Int, viewMargin: Int): Int =
        (resources.displayMetrics.widthPixels - itemMargin * 2 - viewMargin * 2) / 2

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> getViewFromCache(id: Int): T? {
        // Returns null when the view is not created yet or the id is absent; an id stored under
        // the wrong type only fails when the caller uses the cast result.
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached as T
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(Layouts.bottomSheetInteractions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a dialog, for example when shown embedded, no views are set up and no show
        // listener is installed.
        val dialog = dialog ?: return
        setupViews()
        dialog.setOnShowListener { di ->
            onDialogShow(dialog, di)
        }
    }

    /**
     * Cancelling by back press or an outside tap skips closeSheet, so the editor fragment is
     * notified here as well; dismiss alone does not reach onCancel, so the call is not made twice.
     */
    override fun onCancel(dialog: DialogInterface) {
        (requireActivity().supportFragmentManager
            .findEditorFragment())?.onLayoutReady()
        super.onCancel(dialog)
    }

    private fun setupViews() {
        // The layout must contain these ids; a missing view throws here.
        getViewFromCache<ImageView>(ViewIds.interactionsClose)!!.let { closeView ->
            closeView.setOnClickListener(closeClickListener)
        }

        getViewFromCache<RecyclerView>(ViewIds.editorInteractionsRecyclerView)!!.let { recyclerView ->
            recyclerView.isVisible = viewModel.editorConfig.hasInteractions()
            // Decoration, layout manager and adapter are set only for a visible grid, so the
            // adapter is never built when there are no interactions. The two columns match the
            // halving in calculateItemWidth.
            if (recyclerView.isVisible) {
                val offset = Offset(itemMargin, itemMargin, itemMargin, itemMargin)
                recyclerView.addItemDecoration(OffsetItemDecoration(offset))
                recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
                recyclerView.adapter = adapter
            }
        }
    }

    private fun onDialogShow(dialog: Dialog, di: DialogInterface) {
        // Material's sheet container exists only once the dialog is showing, which is why this
        // runs from the show listener.
        val bottomSheet = dialog.findViewById<View>(ViewIds.design_bottom_sheet)
        if (bottomSheet != null) {
            val peekHeight = computeSheetHeight()
            bottomSheet.setPeekHeight(peekHeight)
            this.behavior = BottomSheetBehavior.from(bottomSheet)
            this.behavior?.peekHeight = peekHeight
        }
    }

    private fun computeSheetHeight(): Int {
        val titleTextView = getViewFromCache<TextView>(ViewIds.interactionsTitle)!!
        val subTitleTextView = getViewFromCache<TextView>(ViewIds.interactionsSubtitle)!!

        // Measured heights are zero before layout, so this is only meaningful after the dialog is
        // shown. Example: bar 24 + title 60 + subtitle 40 + other 32 + extra 16 = 172, plus a 400
        // px grid and a 24 bottom margin gives 596.
        val titleHeight = titleTextView.measuredHeight
        val subTitleHeight = subTitleTextView.measuredHeight
        val barHeight = resources.getDimensionPixelSize(DimenRes.sheetBarHeight)
        val otherHeight = resources.getDimensionPixelSize(DimenRes.sheetOtherHeight)
        val extraMarginHeight = resources.getDimensionPixelSize(DimenRes.sheetExtraMargin)

        var totalHeight = barHeight + titleHeight + subTitleHeight + otherHeight + extraMarginHeight

        // Must use the same condition as the grid's visibility in setupViews, or a hidden grid's
        // height would be counted.
        if (viewModel.editorConfig.hasInteractions()) {
            val recyclerView = getViewFromCache<RecyclerView>(ViewIds.editorInteractionsRecyclerView)!!
            val itemsHeight = recyclerView.measuredHeight
            totalHeight += itemsHeight + bottomMargin
        }
        return totalHeight
    }

    private fun onInteractionClick(type: PollKind) {
        // The shared view model receives the chosen kind before the sheet closes.
        viewModel.postInteraction(type)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }
}
