/*
 * Shows a bottom-sheet dialog with a searchable, paginated four-column sticker grid, and passes
 * the picked sticker to a ResultListener found at attach time. When the dialog is shown, the sheet
 * is sized to 90% of the display height, and only then are the RecyclerView, search box and reload
 * button wired. A debounced query clears the adapter, hides the empty states and asks
 * StickerViewModel to load; scrolling asks it to load more. The view model's items and error
 * LiveData drive the adapter and the empty-state views. A window-inset listener and a
 * global-layout listener keep the content above the soft keyboard, and both are removed in
 * onDestroyView.
 */
package editor.sticker

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor4.Offset
import app.editor4.OffsetItemDecoration
import app.editor4.ResultListener
import app.effects.media.ImageLoader
import app.json.EditorConfig
import app.json.PlayerError
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import editor.R
import editor.ext.inputMethodManager
import editor.ext.setBottomMargin
import ext.setPeekHeight as setHeight
import files.nonNull
import files.showSnackbar
import kotlinx.android.synthetic.main.f_stickers.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class StickersFragment : BottomSheetDialogFragment() {

    /**
     * Injected lazily with the activity's base context as a parameter, so it must not be first
     * read before the fragment is attached to an activity.
     */
    private val repository: ImageLoader by inject { parametersOf(requireActivity().baseContext) }
    private val configProvider: EditorConfig by inject()
    private val searchViewModel: StickerViewModel by viewModel()

    private var resultListener: ResultListener? = null

    /**
     * Set by the first non-null stickerResult so that only one error changes the UI;
     * hideEmptyStates resets it, so the next search, reload or item update lets a new error show
     * again.
     */
    private var stateHandled = false

    private val stickersAdapter: StickersAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // A null result only dismisses the sheet; a non-null one goes to the listener first. If no
        // listener was found in onAttach, the pick is dropped.
        StickersAdapter(repository) { result ->
            result?.let { resultListener?.onResult(it) }
            dismiss()
        }
    }

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * Each global layout pass asks the decor view to dispatch insets again, so insetsListener sees
     * keyboard show and hide changes.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        activity?.window?.decorView?.requestApplyInsets()
    }

    // Lifts the content by the part of the bottom inset that is not stable (e.g. the soft keyboard)
    private val insetsListener = object : View.OnApplyWindowInsetsListener {
        private var lastInset = 0
        override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
            // For example, a bottom system-window inset of 900 with a stable inset of 120 gives a
            // margin of 780; with the keyboard hidden both are 120, giving 0.
            val diff = insets.systemWindowInsetBottom - insets.stableInsetBottom
            // Skips unchanged values, since layoutListener requests insets on every layout pass
            // and resetting the margin would trigger yet another layout.
            if (diff == lastInset) return insets
            lastInset = diff
            editorStickersContentParentView.setBottomMargin(diff)
            return insets
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The grid is set up here, after the view exists, so the sheet height is applied before
        // the item width is computed.
        dialog.setOnShowListener {
            dialog.findViewById<View>(R.id.design_bottom_sheet)?.let { view ->
                val displayHeight = (resources.displayMetrics.heightPixels * 0.9).toInt()
                view.setHeight(displayHeight)
                val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(view)
                behavior.peekHeight = displayHeight
                bottomSheetBehavior = behavior
            }
            setupRecyclerView()
        }
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context. If neither implements
        // ResultListener, the listener stays null and the error is logged.
        resultListener = when {
            parentFragment is ResultListener -> parentFragment as ResultListener
            this.context != null && this.context is ResultListener -> this.context as ResultListener
            this.context == null -> {
                Log.wtf(this::class.java.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(this::class.java.simpleName, "Can not get ${ResultListener::class.java.simpleName} callback")
                null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.f_stickers, container, false)

    override fun onDestroyView() {
        // The decor view outlives this fragment's views, so both listeners must be detached here
        // or they would keep touching the destroyed content view.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        activity?.window?.decorView?.setOnApplyWindowInsetsListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        resultListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        activity?.window?.decorView?.setOnApplyWindowInsetsListener(insetsListener)
        observeViewModel()
    }

    private fun calculateItemWidth(spanCount: Int, itemOffset: Int, recyclerViewPadding: Int): Int {
        // Subtracts one offset per column and padding on both sides, then splits the rest evenly:
        // width 1080, offset 16, padding 24 gives (1080 − 64 − 48) / 4 = 242.
        return (resources.displayMetrics.widthPixels - itemOffset * spanCount - 2 * recyclerViewPadding) / spanCount
    }

    private fun hideEmptyStates() {
        listOf<View>(editorStickersNoConnection, editorStickersNoStickers)
            .forEach { it.visibility = View.GONE }
        stateHandled = false
    }

    private fun setupRecyclerView() {
        with(stickersRecyclerView) {

            val itemOffset = context.resources.getDimensionPixelSize(R.dimen.ba_margin_8)
            val paddingHorizontal = context.resources.getDimensionPixelSize(R.dimen.ba_margin_12)

            val itemWidth = calculateItemWidth(spanCount = 4, itemOffset, paddingHorizontal)
            stickersAdapter.setItemWidth(itemWidth)

            adapter = stickersAdapter

            val layoutManager = GridLayoutManager(context, 4).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Items of view type 3 take the whole row
                    override fun getSpanSize(position: Int): Int =
                        if (stickersAdapter.getItemViewType(position) == 3) spanCount else 1
                }
            }
            this.layoutManager = layoutManager
            addOnScrollListener(paginationListener)
            addItemDecoration(
                OffsetItemDecoration(
                    offset = Offset(
                        top = itemOffset,
                        left = itemOffset,
                        right = itemOffset,
                        bottom = itemOffset
                    )
                )
            )
            itemAnimator = null
        }
        editorStickersSearchView
            .setDebouncedTextListener(300L) { string ->
                stickersAdapter.setStickers(emptyList())
                hideEmptyStates()
                searchViewModel.loadStickers(query = string)
            }
        editorStickersSearchView
            .setOnDoneActionListener {
                context?.inputMethodManager()?.hideSoftInputFromWindow(view?.windowToken, 0)
                true
            }
        reloadButton.setOnClickListener {
            hideEmptyStates()
            // Retries with whatever text is currently in the search box.
            searchViewModel.loadStickers(
                query = editorStickersSearchView
                    .text
            )
        }
    }

    private fun observeViewModel() {
        searchViewModel.items.nonNull().observe(viewLifecycleOwner) {
            // Each item update also hides the empty states, which re-arms stateHandled for the
            // next error.
            stickersAdapter.setStickers(it)
            hideEmptyStates()
        }

        searchViewModel.stickerResult.nonNull().observe(viewLifecycleOwner) {
            // Repeated or re-delivered error values after the first are ignored until the state is
            // reset.
            if (stateHandled) return@observe
            stateHandled = true
            when (it) {
                is PlayerError.UnknownError -> showNoConnection()
                is PlayerError.DecodeError -> showNoConnectionState()
                is PlayerError.TimeoutError -> showLoadingError()
                is PlayerError.CancelledError -> showNoStickers()
            }
        }
    }

    private fun showNoStickers() {
        editorStickersNoStickers.visibility = View.VISIBLE
        // The special empty-key message replaces the default text only when the configured key
        // equals this exact literal.
        if (configProvider.apiKey == "YOUR_API_KEY") {
            editorStickersNoStickers.text = getString(R.string.ba2si_stickers_fragment_emtpy_gif_key)
        }
    }

    private fun showNoConnection() {
        editorStickersNoConnection.visibility = View.VISIBLE
    }

    private fun showLoadingError() {
        showSnackbar(stickersParentView, R.string.ba2si_stickers_fragment_loading_error)
    }

    private fun showNoConnectionState() {
        editorStickersNoConnection.visibility = View.VISIBLE
    }

    /**
     * Initialized with the fragment instance, so it already exists when setupRecyclerView
     * registers it.
     */
    private val paginationListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager ?: return
            when (layoutManager) {
                is GridLayoutManager -> {
                    val visiblePosition = layoutManager.findLastVisibleItemPosition()
                    // Sends the current query and the last visible position on every scroll event;
                    // the view model decides whether another page is needed.
                    searchViewModel.loadMoreIfNeeded(editorStickersSearchView.text, visiblePosition)
                }
                else -> {
                    // Only a grid layout manager is supported; any other layout manager crashes
                    // the first scroll.
                    throw UnsupportedOperationException()
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so the listener comes only from the hosting parent fragment or
         * activity.
         */
        fun createInstance() =
            StickersFragment()
    }
}
