/*
 * Shows a grid of gallery media for one media type and sends taps and long presses to a selection
 * callback taken from the parent fragment or the host. The arguments give the media type.
 * onViewCreated builds the grid, adapter and scroll listener, gives the column count to the view
 * model, then starts observing view model results and preview results. Each view model result
 * either shows the empty state or submits a new list to the adapter. pagerCallback is set in
 * onAttach, cleared in onDetach and told about this fragment in each onResume, and every use of it
 * tolerates null.
 */
package app.gallery.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.draft2.DurationFormatter2
import app.draft2.FileValidationResult
import app.effects.media.ImageLoader
import app.ui.BaseInsetsFragment
import app.ui2.GridUtils
import com.fenriro.sdk.core.ui.widget.ThrobberView
import files.DialogExtensions
import files.ToastUtils
import androidx.lifecycle.asLiveData
import gallery.preview.PreviewArgs
import gallery.preview.PreviewFragment
import gallery.preview.PreviewResult
import gallery.resource.Album
import gallery.resource.GalleryResource
import gallery.resource.VideoGalleryResource
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import resources.ids.R

class GalleryFragment : BaseInsetsFragment(), GallerySelectionListener {

    companion object {
        /**
         * Arguments are stored under "GALLERY_ARGS", the key galleryArgs reads, so a fragment
         * created any other way throws on first access to galleryArgs.
         */
        fun newInstance(args: GalleryArgs): GalleryFragment = GalleryFragment().apply {
            setArguments(bundleOf("GALLERY_ARGS" to args))
        }
    }

    /**
     * Stays null before attach, after detach, or when neither the parent fragment nor the context
     * implements SelectionCallback.
     */
    private var pagerCallback: SelectionCallback? = null

    private val galleryViewModel: GalleryViewModel by viewModel()
    /**
     * The ImageLoader is resolved through Koin with this fragment passed as its parameter.
     */
    private val resourceProvider: ImageLoader by inject {
        parametersOf(this)
    }
    private val durationFormatter: DurationFormatter2 by inject(
        qualifier = named("galleryDurationFormatter"),
    )

    /**
     * There is no synchronization, so this must only be read from a single thread, and not before
     * the arguments are attached.
     */
    private val galleryArgs: GalleryArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<GalleryArgs>("GALLERY_ARGS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    private val mediaType: GalleryMediaType by lazy(LazyThreadSafetyMode.NONE) {
        galleryArgs.galleryMediaType
    }

    /**
     * Throws if there is no view, or once onDestroyView has set the adapter to null, because the
     * cast of null fails.
     */
    private fun getGalleryAdapter(): GalleryAdapter =
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).adapter as GalleryAdapter

    // Validates the visible resources once scrolling stops or settles
    private val scrollListener: RecyclerView.OnScrollListener by lazy(LazyThreadSafetyMode.NONE) {
        object : RecyclerView.OnScrollListener() {
            /**
             * Starting at DRAGGING means the first drag event is ignored, and any repeated state
             * is skipped by the check below.
             */
            private var lastScrollState = RecyclerView.SCROLL_STATE_DRAGGING

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == lastScrollState) return
                lastScrollState = newState
                // SETTLING is included so validation starts as a fling begins to slow down, not
                // only once scrolling fully stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    val visibleRange = IntRange(
                        layoutManager.findFirstVisibleItemPosition(),
                        layoutManager.findLastVisibleItemPosition(),
                    )
                    // Both ends are NO_POSITION when nothing is laid out, and validation is
                    // skipped then. For example, if positions 0 to 11 are on screen, the range
                    // 0..11 is validated.
                    if (visibleRange.first != RecyclerView.NO_POSITION && visibleRange.last != RecyclerView.NO_POSITION) {
                        galleryViewModel.validateResources(visibleRange)
                    }
                }
            }
        }
    }

    /**
     * The key holds the media type, for example "PREVIEW_REQUEST_VIDEO", so fragments for
     * different types only get their own preview results. The same key is sent to the preview in
     * PreviewArgs.requestKey.
     */
    private fun buildPreviewRequestKey(): String =
        "PREVIEW_REQUEST_${galleryArgs.galleryMediaType}"

    override val layoutId: Int = R.layout.fragment_gallery

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The column count is computed once and passed to both the layout manager and the view
        // model, so their row math agrees.
        val columnCount =
            GridUtils.calculateSpanCount(requireActivity(), R.integer.gallery_grid_columns)
        val rv = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)
        rv.setLayoutManager(GridLayoutManager(rv.context, columnCount))
        rv.setAdapter(createAdapter())
        rv.addOnScrollListener(scrollListener)
        galleryViewModel.setGridSize(columnCount)
        // Observation starts only after the adapter is set, because the result handler reads it
        // through getGalleryAdapter.
        observeViewModelState()
        registerPreviewResultListener()
    }

    private fun registerPreviewResultListener() {
        // The listener is registered on the activity's fragment manager, the same one openPreview
        // adds the preview to. Tying it to viewLifecycleOwner drops it when the view is destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            buildPreviewRequestKey(),
            viewLifecycleOwner,
        ) { _, bundle ->
            val result = bundle.getParcelable<PreviewResult>("KEY_PREVIEW_RESULT")
            // Only a changed selection matters. The first resource whose sourceUri matches is
            // removed, and if nothing matches, nothing happens.
            if (result != null && result.selectionChanged) {
                val all = galleryViewModel.allResources
                val removed = all.firstOrNull { it.sourceUri == result.uri }
                if (removed != null) {
                    pagerCallback?.removeSelection(removed)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context, so a parent that implements the
        // callback wins.
        pagerCallback = when {
            parentFragment is SelectionCallback ->
                parentFragment as SelectionCallback

            getContext() is SelectionCallback ->
                getContext() as SelectionCallback

            getContext() == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }

            else -> {
                Log.wtf(
                    javaClass.simpleName, "Can not get ${SelectionCallback::class.java.simpleName}" + " callback"
                )
                null
            }
        }
    }

    /**
     * Reading this has a side effect: when preview is off and the adapter has selections, it
     * clears them through the callback and still returns true.
     */
    override val isMultiChoice get() = when {
        galleryViewModel.isPreviewEnabled() -> true
        getGalleryAdapter().hasSelectedItems -> {
            pagerCallback?.clearSelections()
            true
        }

        else -> false
    }

    /**
     * The callback's current selection list is pushed into the adapter so the thumbnails show it.
     */
    override fun onSelectionChanged(selectedItems: List<GallerySelection>) {
        getGalleryAdapter().updateSelection(selectedItems)
    }

    /**
     * Results arrive later through the result observer, not as a return value.
     */
    override fun onMediaSelected(selectedAlbum: Album) =
        galleryViewModel.loadMediaFromGallery(galleryArgs.mode, mediaType, selectedAlbum)

    /**
     * The bottom padding is always rebuilt from paddingTop, so repeated calls do not add up. For
     * example, with a top padding of 8 and a diff of 40, the bottom padding becomes 48.
     */
    override fun onItemPositionChanged(positionDiff: Int) = with(requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)) {
        setPadding(
            paddingLeft, paddingTop, paddingRight, paddingTop + positionDiff
        )
    }

    private fun observeViewModelState() {
        galleryViewModel.result.observe(viewLifecycleOwner) {
            when (it) {
                is GalleryViewModel.GalleryResult.Empty -> showEmptyState()
                is GalleryViewModel.GalleryResult.Content -> showGalleryItems(it.isAlbumChanged, it.picturesList)
            }
        }
    }

    private fun showEmptyState() = with(requireView()) {
        findViewById<ThrobberView>(R.id.loadingTrobber).visibility = View.GONE
        findViewById<RecyclerView>(R.id.galleryRecyclerView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.galleryEmptyView).visibility = View.VISIBLE
        // The description line is cleared so only the type-specific title shows.
        findViewById<TextView>(R.id.galleryEmptyTitleText).text = getEmptyMessage()
        findViewById<TextView>(R.id.galleryEmptyDescriptionText).text = ""
    }

    private fun showGalleryItems(scrollToTop: Boolean, galleryResources: List<GalleryResource>) = with(requireView()) {
        findViewById<ThrobberView>(R.id.loadingTrobber).visibility = View.GONE
        // When the view model reports a non-empty filtered list, those resources are cleared from
        // the selection before the new list is shown.
        galleryViewModel.filteredResources.takeIf { !it.isNullOrEmpty() }?.let {
            pagerCallback?.clearSelections(it)
        }
        // Scrolling waits for the submitList commit callback, so position 0 refers to the new
        // list.
        getGalleryAdapter().submitList(galleryResources) { scrollToTopIfNeeded(scrollToTop) }
        findViewById<RecyclerView>(R.id.galleryRecyclerView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.galleryEmptyView).visibility = View.GONE
    }

    private fun scrollToTopIfNeeded(scrollToTop: Boolean) =
        if (scrollToTop) scrollToTop() else Unit

    private fun scrollToTop() = with(requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)) {
        (layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Thumbnails are refreshed after restoration so their radio state matches what is now on
     * screen.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        refreshThumbs()
    }

    /**
     * The lazily created scrollListener outlives the view and is added again to the next
     * RecyclerView, keeping its lastScrollState, so it must be removed here before super runs.
     */
    override fun onDestroyView() = with(requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)) {
        removeOnScrollListener(scrollListener)
        adapter = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        pagerCallback = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so this fragment becomes the callback's listener again each time
        // it returns to the front.
        pagerCallback?.setListener(this)
    }

    /**
     * Types other than VIDEO and IMAGE fall back to the generic media message.
     */
    private fun getEmptyMessage() = when (galleryArgs.galleryMediaType) {
        GalleryMediaType.VIDEO -> R.string.gallery_empty_video_list
        GalleryMediaType.IMAGE -> R.string.gallery_empty_image_list
        else -> R.string.gallery_empty_media_list
    }.let { getString(it) }

    private fun createAdapter() = GalleryAdapter(
        imageLoader = resourceProvider,
        durationFormatter = durationFormatter,
        clickCallback = { galleryResource ->
            handleResourceClick(galleryResource) {
                pagerCallback?.removeSelection(it)
            }
        },
        longClickCallback = { thumbView: View, galleryResource: GalleryResource ->
            if (galleryViewModel.isPreviewEnabled()) return@GalleryAdapter
            handleResourceClick(galleryResource) {
                galleryViewModel.stopPreview()
                // The vibration fires when the shrink phase ends, and the selection toggle and
                // preview happen after the thumbnail has scaled back.
                animateClick(thumbView, 0.95f, { galleryViewModel.vibrate() }) {
                    // getLocationOnScreen fills the two-element array, which is destructured into
                    // screen x and y.
                    val (x, y) = IntArray(2).also(thumbView::getLocationOnScreen)
                    // The toggle result becomes isSelected in the preview, and it is false when
                    // there is no callback.
                    val result = pagerCallback?.toggleSelection(it) ?: false
                    openPreview(
                        PreviewArgs(
                            requestKey = buildPreviewRequestKey(),
                            isSelected = result,
                            uri = galleryResource.sourceUri,
                            mediaSize = galleryViewModel.getResourceSize(galleryResource),
                            isVideo = galleryResource is VideoGalleryResource,
                            thumbPos = Rect(x, y, thumbView.width, thumbView.height)
                        )
                    )
                }
            }
        },
    )

    /**
     * Only VALID_FILE runs the action. Broken or unsupported files show a toast if the fragment
     * still has a context, and any other result is ignored.
     */
    private fun handleResourceClick(
        galleryResource: GalleryResource, onResourceClick: (GalleryResource) -> Unit
    ) =
        when (galleryResource.validationResult) {
            FileValidationResult.VALID_FILE -> onResourceClick(galleryResource)

            FileValidationResult.BROKEN_FILE -> context?.let {
                ToastUtils.show(
                    context = it,
                    text = getString(R.string.err_gallery_broken_file),
                )
            }

            FileValidationResult.UNSUPPORTED_FORMAT -> context?.let {
                ToastUtils.show(
                    context = it,
                    text = getString(R.string.err_gallery_not_supported_file),
                )
            }

            else -> Unit
        }

    /**
     * Runs two 150 ms phases: scaling down to scale, then back to 1. With 0.95 the view shrinks by
     * 5%, doInTheMiddle runs at about 150 ms and doOnEnd at about 300 ms.
     */
    private fun animateClick(
        view: View,
        scale: Float,
        doInTheMiddle: () -> Unit,
        doOnEnd: () -> Unit,
    ) = view.animate().setDuration(150).scaleX(scale).scaleY(scale).withEndAction {
        doInTheMiddle()
        view.animate().setDuration(150).scaleX(1f).scaleY(1f).withEndAction {
            doOnEnd()
        }
    }

    /**
     * Adding the preview to the back stack lets the back action remove it.
     */
    private fun openPreview(previewArgs: PreviewArgs) =
        DialogExtensions.addFragment(
            fm = requireActivity().supportFragmentManager,
            fragment = PreviewFragment.newInstance(previewArgs),
            fragmentTag = "PreviewFragment",
            containerId = R.id.galleryPreviewContainer,
            addToBackStack = true,
        )

    private fun refreshThumbs() =
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).updateVisibleThumbnails()

    // Items outside the visible range are marked as idle
    private fun RecyclerView.updateVisibleThumbnails() {
        // Selection is enabled on the adapter before any holder is updated.
        val adapter = this.adapter as GalleryAdapter

        adapter.selectionEnabled = true

        // A GridLayoutManager extends LinearLayoutManager, so this cast holds for the grid built
        // in onViewCreated.
        val layoutManager = layoutManager as LinearLayoutManager

        // Only attached children are visited. If the visible positions are 3 to 14, a child at
        // position 20 gets notifyImmediately true, while one at 5 gets false.
        for (i in 0 until childCount) {
            val child = getChildAt(i)  ?: continue
            val holder = getChildViewHolder(child)
            (holder as? GalleryAdapter.MediaViewHolder)?.let {
                val position = layoutManager.getPosition(child)
                it.updateRadioState(
                    checked = true,
                    notifyImmediately = !(position >= layoutManager.findFirstVisibleItemPosition() && position <= layoutManager.findLastVisibleItemPosition())
                )
            }
        }
    }
}
