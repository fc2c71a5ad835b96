/*
 * Shows a bottom-sheet browser of audio categories and tracks, and hands the chosen track to a
 * parent fragment or host context as a record. The view model owns all state, and this fragment
 * renders it. Observers registered in onViewCreated push load status, titles, search text,
 * playback position and one-off events into views. The list and buttons are wired in setupViews
 * only once the dialog is shown. Track picks pass checkTrackAccess first. A storage-permission
 * flow runs when the view model emits a loading event, and it ends in viewModel.onRefresh or in
 * dismissal.
 */
package app.audio.browser

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.fenriro.sdk.core.ui.widget.ThrobberView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.ui.RequestResultListener as OnMusicTrackHandler
import app.ui2.getErrorMessage
import app.ui2.runWhenFragmentAtLeast
import app.draft2.TrackCheckResult
import app.effects.media.ImageLoader
import app.garnerex.device.BrowserItem
import app.garnerex.device.ContentData
import app.garnerex.device.ErrorResult
import app.garnerex.device.TrackLoadState
import app.garnerex.device.TrackSourceType
import audio.browser.AudioTrack2
import audio.browser.DataSourceType
import download.track.toRecord
import files.gone
import files.resolveAttrResId
import files.setClickListener
import files.setVisible
import files.showDialog
import files.showOrHide
import files.showToast
import files.visible
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

internal class GarneRexFragment : BottomSheetDialogFragment() {

    private val viewModel by viewModel<GarneRexViewModel>()

    /**
     * Koin's inject is lazy, so requireActivity() runs only on first use, which happens when
     * trackDataAdapter is built after the fragment is attached.
     */
    private val musicLibraryRepository: ImageLoader by inject {
        parametersOf(requireActivity().baseContext)
    }

    /**
     * On API 33 and higher, audio access needs READ_MEDIA_AUDIO. Older versions use the broad
     * storage permission.
     */
    private val storagePermission: String = if (android.os.Build.VERSION.SDK_INT >= 33) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    /**
     * Registered in a property initializer so the launcher exists before the fragment reaches
     * CREATED, which registerForActivityResult requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            onPermissionResult(isGranted)
        }

    /**
     * Set in onAttach and cleared in onDetach. When it is null, selectTrack still dismisses but
     * delivers nothing.
     */
    private var musicTrackHandler: OnMusicTrackHandler? = null

    /**
     * Assigned in onViewCreated before observeViewModel, because the state observer calls
     * setLoadState on it.
     */
    private lateinit var trackFooterAdapter: LoadMoreAdapter

    /**
     * Holds the divider currently attached to the track list so scrollToTrack can remove it before
     * adding a new one. This keeps at most one divider installed.
     */
    private var trackDivider: RecyclerView.ItemDecoration? = null


    /**
     * Fails fast when newInstance was bypassed and the bundle lacks this key.
     */
    private val browserArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<BottomSheetArgs>("EXTRA_AUDIO_BROWSER_ARGS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Routes row events to the view model. Play and row clicks go through checkTrackAccess first,
     * so a local track that fails validation only shows a toast.
     */
    private val trackItemListener = object : TrackAdapter.TrackListener {

        override fun onPauseClick() {
            viewModel.onPauseClicked()
        }

        override fun onPlayClick(data: BrowserItem.Track) {
            checkTrackAccess(data.durationTrackData) {
                viewModel.onTrackPlayRequested(data)
            }
        }

        override fun onDownloadCancel(data: BrowserItem.Track) {
            viewModel.onDownloadCancelRequested(data)
        }

        override fun onSeek(position: Long) {
            viewModel.onSeek(position)
        }

        override fun onCategoryClick(data: BrowserItem.Category2) {
            viewModel.onCategoryClicked(data)
        }

        override fun onTrackClick(data: BrowserItem.Track) {
            // Selecting delivers the track to the handler and closes the sheet. It does not start
            // playback.
            selectTrack(data.durationTrackData)
        }

        override fun onDownloadClick(data: BrowserItem.Track) {
            viewModel.onTrackDownloadRequested(data)
        }

        override fun onResumeClick() {
            viewModel.onResumeClicked()
        }

    }

    /**
     * Lazy because it needs the injected loader, the view model and the arguments, which are only
     * usable once the fragment is attached.
     */
    private val trackDataAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TrackAdapter(
            musicLibraryRepository, trackItemListener, viewModel.durationFormatter,
            viewModel.trackDataValidator, browserArgs.minDuration
        )
    }

    private val searchTextListener: (String) -> Unit = {
        viewModel.onSearchQueryChanged(it)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment takes precedence over the hosting context. When neither implements the
        // callback, the handler stays null and the failure is only logged.
        musicTrackHandler = when {
            parentFragment is OnMusicTrackHandler -> {
                parentFragment as OnMusicTrackHandler
            }
            getContext() is OnMusicTrackHandler -> {
                getContext() as OnMusicTrackHandler
            }
            getContext() == null -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Fragment not attached to host"
                )
                null
            }
            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${OnMusicTrackHandler::class.java.simpleName} callback"
                )
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws during creation, so the sheet never builds a dialog when the view model reports
        // the feature as unavailable.
        if (!viewModel.isFeatureEnabled()) {
            throw IllegalAccessException("Feature Audio Browser is not allowed in your plan")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = object : BottomSheetDialog(requireContext(), theme) {
            // Back presses skip the default handling, so they do not dismiss the dialog directly.
            // They go to the view model, and the close button reuses this path.
            override fun onBackPressed() {
                viewModel.onStopClicked()
            }
        }
        // View setup waits for the show callback, because the sheet container only exists once the
        // dialog is displayed.
        dialog.setOnShowListener { onDialogShow(dialog) }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.f_audio_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here rather than at construction so a new footer is built each time a view is
        // created.
        trackFooterAdapter = LoadMoreAdapter({ viewModel.onBackPressed() })

        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResumeClicked()
    }

    override fun onPause() {
        // The view model is notified before super.onPause, while the view and player are still in
        // their resumed state.
        viewModel.onPauseRequested()
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Releases the player before the framework dismissal work runs.
        viewModel.releasePlayer()
        super.onDismiss(dialog)
    }

    override fun onDetach() {
        super.onDetach()
        musicTrackHandler = null
    }

    private fun onDialogShow(dialog: BottomSheetDialog) {
        val sheet = dialog.findViewById<View?>(R.id.design_bottom_sheet)
        // The bottom sheet takes 70% of the screen height
        sheet?.let {
            // For example, a 2000 px tall display gives a sheet and peek height of 1400 px.
            // Setting both opens the sheet fully at that height instead of half-collapsed.
            val screenHeight = (it.resources.displayMetrics.heightPixels * 0.7).toInt()

            it.layoutParams.height = screenHeight
            it.requestLayout()
            BottomSheetBehavior.from(it).peekHeight = screenHeight
        }

        setupViews()
    }

    private fun setupViews() {
        // Returns silently if the dialog is shown after the fragment lost its context.
        val context = context ?: return

        requireView().findViewById<RecyclerView>(R.id.garneRexTrackList)
            .apply {
                layoutManager = LinearLayoutManager(context)
                // The track adapter comes first, so its list indices equal positions in the
                // concatenated adapter, which the playback observer relies on. The footer adapter
                // follows the tracks.
                adapter = ConcatAdapter(trackDataAdapter, trackFooterAdapter)
            }

        requireView().findViewById<EditorSearchView>(R.id.garneRexTrackSearch)
            .setDebouncedTextListener(0L, searchTextListener)

        requireView().findViewById<AppCompatImageView>(R.id.garneRexCloseView).setClickListener {
            dialog?.onBackPressed()
        }

        requireView().findViewById<AppCompatImageView>(R.id.garneRexLibraryView).setClickListener {
            viewModel.onLoadingDismissed()
        }

        // Zero add, remove and change durations make list updates appear without animation.
        requireView().findViewById<RecyclerView>(R.id.garneRexTrackList).itemAnimator?.let {
            if (it is SimpleItemAnimator) {
                it.addDuration = 0L
                it.removeDuration = 0L
                it.changeDuration = 0L
            }
        }

        requireView().findViewById<TextView>(R.id.garneRexCameraTrackResetBtn).setClickListener {
            viewModel.onSelectionCleared()
        }
        requireView().findViewById<Button>(R.id.garneRexConnectionErrorBtn).setClickListener {
            viewModel.onNavigateBack()
        }
    }

    private fun observeViewModel() {
        // Connection changes are only forwarded to the view model, which decides how the state
        // changes.
        viewModel.connectionStateLiveData.observe(viewLifecycleOwner) { connectionState ->
            viewModel.onConnectionChanged(connectionState)
        }

        viewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            if (state == null) {
                dismiss()
                return@observe
            }

            // Activated only at the root category level, meaning a Categories content with no
            // current category.
            requireView().findViewById<AppCompatImageView>(R.id.garneRexCloseView).isActivated =
                state.contentData is ContentData.Categories && state.contentData.category == null

            updateTrackStatus(state.loadingStatus, state.contentData, state.lastChosenItem)

            updateCategoryTitle(state.contentData)
            updateSearchText(state.searchQuery)

            // A finished download is treated as a selection, so it goes through the access check,
            // delivery and dismissal.
            state.downloadedTrack?.let(::selectTrack)
        }

        viewModel.playbackPositionLiveData.observe(viewLifecycleOwner) { position ->
            val currentList = trackDataAdapter.currentList
            // If no track is playing, the index is -1. RecyclerView finds no holder for that
            // position, so nothing is updated.
            val index = currentList.indexOfFirst { item ->
                item is BrowserItem.Track && item.isPlaying
            }

            val holder = requireView().findViewById<RecyclerView>(R.id.garneRexTrackList)
                .findViewHolderForAdapterPosition(index)

            // Only a visible row's holder is updated, so the whole list is not resubmitted on each
            // position tick.
            if (holder is TrackAdapter.TrackViewHolder) {
                holder.updatePlaybackPosition(position)
            }
        }

        viewModel.loadingLiveData.observe(viewLifecycleOwner) {
            // The event is consumed once, so a configuration change does not repeat the permission
            // request.
            if (it?.getContentIfNotHandled() == true) {
                requestStoragePermission()
            }
        }

        // The current-track observer is registered only when the arguments ask for it. Otherwise
        // that container keeps its layout visibility.
        if (browserArgs.showCurrentTrack()) {
            viewModel.currentTrackLiveData.observe(viewLifecycleOwner) {
                requireView().findViewById<TextView>(R.id.tv_track_title).text = it?.title
                requireView().findViewById<ConstraintLayout>(R.id.garneRexCameraTrackContainer).isVisible =
                    it != null
            }
        }

        viewModel.stopEvents.observe(viewLifecycleOwner) {
            if (it?.getContentIfNotHandled() == true) {
                // Uses the nullable context because the event can arrive while the fragment is
                // detaching.
                context?.let { ctx -> ctx.showToast(R.string.downloadFinished) }
            }
        }
    }

    private fun updateCategoryTitle(contentData: ContentData) {
        val title: String
        // The library button is shown except for empty content. The search hint reads searchTracks
        // for tracks and empty content, searchFolders for a category that has a parent, and
        // searchGroups otherwise.
        val searchHint = when (contentData) {
            is ContentData.Tracks -> {
                updateLibraryButton(true)
                title = contentData.category?.title
                    ?: getString(R.string.audio_browser_title_empty_category)
                R.string.searchTracks
            }
            is ContentData.EmptyContent -> {
                updateLibraryButton(false)
                title = getString(R.string.emptyMessage)
                R.string.searchTracks
            }
            is ContentData.Categories -> {
                updateLibraryButton(true)
                val category = contentData.category
                title = category?.title ?: getString(R.string.audio_browser_title_category)
                if (category != null && category.hasParent) {
                    R.string.searchFolders
                } else {
                    R.string.searchGroups
                }
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.categoryTitle).text = title
        requireView().findViewById<EditorSearchView>(R.id.garneRexTrackSearch).setHint(getString(searchHint))
    }

    private fun updateTrackStatus(
        status: TrackLoadState,
        contentData: ContentData,
        lastChosen: BrowserItem?,
    ) {
        // Each success branch updates views inside the submitList commit callback, which runs
        // asynchronously, so the view work is wrapped in runWhenFragmentAtLeast(CREATED).
        when (status) {
            is TrackLoadState.InProgress -> {
                // The list is cleared before the loading layout is shown.
                trackDataAdapter.submitList(emptyList()) {
                    runWhenFragmentAtLeast(
                        Lifecycle.State.CREATED
                    ) {
                        // A retry keeps the connection error panel as it is. It swaps the retry
                        // button for the progress throbber.
                        if (status.isRetry) {
                            requireView().findViewById<ThrobberView>(
                                R.id.garneRexConnectionErrorProgressBar
                            ).visibility = View.VISIBLE
                            requireView().findViewById<Button>(R.id.garneRexConnectionErrorBtn).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<TextView>(R.id.errorView).setVisible(
                                false
                            )
                            requireView().findViewById<LinearLayout>(
                                R.id.garneRexConnectionErrorView
                            ).setVisible(false)
                            trackFooterAdapter.setLoadState(ViewState.Idle)
                            requireView().findViewById<EditorSearchView>(
                                R.id.garneRexTrackSearch
                            ).apply {
                                visibility = View.VISIBLE
                                isActivated = false
                            }
                            requireView().findViewById<RecyclerView>(R.id.garneRexTrackList).visible()
                        }
                    }
                }
            }

            is TrackLoadState.SuccessLoadMore -> {
                trackDataAdapter.submitList(status.trackList) {
                    runWhenFragmentAtLeast(
                        Lifecycle.State.CREATED
                    ) {
                        requireView().findViewById<TextView>(R.id.errorView).setVisible(
                            false
                        )
                        requireView().findViewById<LinearLayout>(
                            R.id.garneRexConnectionErrorView
                        ).setVisible(false)
                        trackFooterAdapter.setLoadState(ViewState.Idle)
                        requireView().findViewById<EditorSearchView>(
                            R.id.garneRexTrackSearch
                        ).apply {
                            visibility = View.VISIBLE
                            isActivated = false
                        }
                    }
                }
            }

            is TrackLoadState.Success -> {
                // For example, a list starting with a track gives Empty under Tracks content and
                // Loading under EmptyContent. An empty list, or one starting with a category,
                // gives Loading.
                val footerState = if (status.trackList.firstOrNull() is BrowserItem.Track) {
                    if (contentData is ContentData.EmptyContent) ViewState.Loading else ViewState.Empty
                } else {
                    ViewState.Loading
                }

                trackFooterAdapter.setLoadState(footerState)

                // Captured before submitting, so the later comparison is against the previous list
                // and not the new one.
                val currentList = trackDataAdapter.currentList
                trackDataAdapter.submitList(status.trackList) {
                    runWhenFragmentAtLeast(
                        Lifecycle.State.CREATED
                    ) {
                        requireView().findViewById<TextView>(R.id.errorView).setVisible(
                            false
                        )
                        requireView().findViewById<LinearLayout>(
                            R.id.garneRexConnectionErrorView
                        ).setVisible(false)
                        requireView().findViewById<EditorSearchView>(
                            R.id.garneRexTrackSearch
                        ).apply {
                            visibility = View.VISIBLE
                            isActivated = true
                        }

                        scrollToTrack(status.trackList.firstOrNull())

                        // The list scrolls back to the last chosen item only when the content
                        // actually changed. A resubmission of the same list keeps the scroll
                        // position.
                        if (status.trackList != currentList) {
                            val index = findTrackPosition(trackDataAdapter.currentList, lastChosen)
                            requireView().findViewById<RecyclerView>(R.id.garneRexTrackList).layoutManager?.also {
                                if (it is LinearLayoutManager) {
                                    it.scrollToPositionWithOffset(index, 0)
                                }
                            }
                        }
                    }
                }
            }

            is TrackLoadState.Error -> {
                // The error path clears the list without a commit callback. The error views are
                // then set directly.
                trackDataAdapter.submitList(emptyList())
                trackFooterAdapter.setLoadState(ViewState.Loading)
                showError(status.error)
            }
        }
    }

    private fun updateSearchText(text: String) {
        // Writes only when the text differs, so a state echo of the query just typed does not
        // overwrite the field.
        requireView().findViewById<EditorSearchView>(R.id.garneRexTrackSearch).takeIf { it.text != text }
            ?.text = text
    }

    private fun showError(error: ErrorResult) {

        // A missing connection shows the retry panel and hides search. Any other error shows the
        // generic view with the error's text and its icon drawn above it.
        if (error is ErrorResult.NoConnection) {
            requireView().findViewById<TextView>(R.id.errorView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).setVisible(true)
            requireView().findViewById<Button>(R.id.garneRexConnectionErrorBtn).visibility = View.VISIBLE
            requireView().findViewById<ThrobberView>(R.id.garneRexConnectionErrorProgressBar).visibility =
                View.GONE
            requireView().findViewById<EditorSearchView>(R.id.garneRexTrackSearch).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).visibility =
                View.GONE

            requireView().findViewById<TextView>(R.id.errorView).let {
                it.setVisible(true)
                it.setText(error.textRes)
                it.setCompoundDrawablesWithIntrinsicBounds(0, error.iconRes, 0, 0)
            }
        }
    }

    private fun showPermissionRationale() {
        showDialog(
            childFragmentManager,
            getString(R.string.libraryPermissionMessage),
            getString(R.string.permission_dialog_allow),
            false,
            { permissionLauncher.launch(storagePermission) },
            { if (viewModel.config == TrackSourceType.LOCAL) dialog?.onBackPressed() }
        )
    }

    private fun updateLibraryButton(isVisible: Boolean) {
        requireView().findViewById<AppCompatImageView>(R.id.garneRexLibraryView).apply {
            // A remote source always hides the library button, whatever visibility the content
            // asks for.
            if (viewModel.config == TrackSourceType.REMOTE) {
                gone()
            } else {
                showOrHide(isVisible)
            }
        }
    }

    private fun selectTrack(track: AudioTrack2) {
        checkTrackAccess(track) {
            // The result is sent before dismiss, while the handler reference is still set.
            musicTrackHandler?.onRequestResult(track.toRecord())
            dismiss()
        }
    }

    /**
     * Despite the name, this does not scroll the list. It shows the list and installs a divider
     * drawable chosen by the first item's type: group or folder for categories, track for tracks,
     * and a fixed divider otherwise.
     */
    private fun scrollToTrack(item: BrowserItem?) {
        val itemDecoration = requireView().findViewById<RecyclerView>(R.id.garneRexTrackList)
        itemDecoration.visible()

        val listItemDrawableRes = when (item) {
            is BrowserItem.Category2 -> {
                if (item.trackCategory.isExpandable) {
                    requireContext().resolveAttrResId(R.attr.drawableGroup)
                } else {
                    requireContext().resolveAttrResId(R.attr.drawableFolder)
                }
            }
            is BrowserItem.Track -> {
                requireContext().resolveAttrResId(R.attr.drawableTrack)
            }
            else -> R.drawable.audio_browser_divider
        }

        // A zero resource id, or a drawable that cannot be loaded, leaves the current divider in
        // place.
        if (listItemDrawableRes != 0) {
            val drawable = ResourcesCompat.getDrawable(
                requireContext().resources,
                listItemDrawableRes,
                requireContext().theme
            ) ?: return

            val decorator =
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).apply {
                    setDrawable(drawable)
                }
            trackDivider?.let(itemDecoration::removeItemDecoration)
            itemDecoration.addItemDecoration(decorator)
            trackDivider = decorator
        }
    }

    private fun requestStoragePermission() {
        // A granted permission refreshes right away. When the platform advises a rationale, the
        // dialog is shown first. Otherwise the system prompt is launched.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                storagePermission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.onRefresh()
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
            requireActivity().shouldShowRequestPermissionRationale(storagePermission)
        ) {
            showPermissionRationale()
        } else {
            permissionLauncher.launch(storagePermission)
        }
    }

    private fun onPermissionResult(isGranted: Boolean) {
        // A denial closes the sheet only for a local source, since other sources can still browse
        // without storage access.
        if (isGranted) {
            viewModel.onRefresh()
        } else if (viewModel.config == TrackSourceType.LOCAL) {
            dismiss()
        }
    }

    private fun checkTrackAccess(track: AudioTrack2, onAllowed: (AudioTrack2) -> Unit) {

        // Only local tracks are validated against the minimum duration from the arguments. Other
        // sources are always accepted.
        val trackCheckResult = if (track.source == DataSourceType.LOCAL) {
            viewModel.trackDataValidator.validate(track.uri, browserArgs.minDuration)
        } else {
            TrackCheckResult.ACCEPTABLE
        }

        // On rejection, the toast appears only if the result maps to a message, and the callback
        // never runs.
        if (trackCheckResult != TrackCheckResult.ACCEPTABLE) {
            requireContext().let { context ->
                trackCheckResult.getErrorMessage(context)?.let {
                    context.showToast(it)
                }
            }
        } else {
            onAllowed(track)
        }
    }

    private fun findTrackPosition(itemList: List<BrowserItem>, item: BrowserItem?): Int {
        return itemList
            .indexOfFirst { if (it is BrowserItem.Track && item is BrowserItem.Track) it.durationTrackData.id == item.durationTrackData.id else it == item }
            .coerceAtLeast(0)
    }

    companion object {

        /**
         * Stores the arguments under the same key that browserArgs reads.
         */
        fun newInstance(args: BottomSheetArgs): GarneRexFragment {
            return GarneRexFragment().apply {
                arguments = bundleOf("EXTRA_AUDIO_BROWSER_ARGS" to args)
            }
        }
    }

}
