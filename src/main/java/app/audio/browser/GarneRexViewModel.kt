package app.audio.browser

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import app.garnerex.device.GarneRexState
import app.garnerex.device.BrowserItem
import app.garnerex.device.ContentData
import app.garnerex.device.DataResult
import app.garnerex.device.DownloadManager
import app.garnerex.device.ErrorResult
import app.garnerex.device.TrackLoadState
import app.garnerex.device.TrackSourceType

import app.config.LicenseController

import app.draft2.ConnectionMonitor
import app.draft2.ConnectionState
import app.draft2.DurationFormatter2
import app.draft2.SessionHolder
import app.draft2.SortOrder
import app.draft2.SoundKind
import app.draft2.TrackData
import app.draft2.TrackValidator
import app.draft2.VideoPlayer
import app.draft2.isConnected

import app.ui.Event

import app.util.ActionHistory

import audio.browser.AudioTrack2
import audio.browser.DataSourceType
import audio.browser.MusicLibraryRepository
import audio.browser.TrackCategory

import download.track.downloadTrackInternal

import java.util.Stack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for audio browser UI.
 *
 * Handles navigation, track loading, playback control, downloads, and UI state
 * using an event/scan/map pipeline to reduce UI state.
 */
class GarneRexViewModel(
    // Track loaders (remote / local)
    private val remoteLoader: MusicLibraryRepository,
    private val localLoader: MusicLibraryRepository,
    // Playback and download control
    private val audioPlayer: VideoPlayer,
    private val sdkDownloadManager: DownloadManager,
    // Current playing track holder
    private val audioTrackHolder: SessionHolder,
    // Connectivity monitor
    private val connectionManager: ConnectionMonitor,
    // Validation and formatting helpers
    val trackDataValidator: TrackValidator,
    val durationFormatter: DurationFormatter2,
    // Config for initial loading (REMOTE_LOCAL / REMOTE / LOCAL)
    private val garneRexConfig: TrackSourceType
) : ViewModel() {

    // --- LiveData exposed to UI ---

    // General loading/progress indicator (boolean)
    private val _loadingLive = MutableLiveData<Event<Boolean>>()
    /**
     * This is posted only by Refresh, wrapped in Event.
     */
    val loadingLiveData: LiveData<Event<Boolean>> = _loadingLive

    // Event indicating playback was stopped after the connection was lost
    private val _stopLive = MutableLiveData<Event<Boolean>>()
    val stopEvents: LiveData<Event<Boolean>> = _stopLive

    // Playback position (ms) LiveData for position updates
    private val _positionLive = MutableLiveData<Long>(0L)
    /**
     * This is updated from the player's progress listener, and Next resumes from its last value,
     * or 0 if unset.
     */
    val playbackPositionLiveData: LiveData<Long> = _positionLive

    // UI state objects
    private val _stateLiveData = MutableLiveData<GarneRexState?>()
    internal val stateLiveData: LiveData<GarneRexState?> = _stateLiveData

    // Connection state LiveData (mapped from ConnectionManager)
    val connectionStateLiveData: LiveData<ConnectionState> =
        connectionManager.connectionState.asLiveData()

    // Currently selected/playing track LiveData (delegated to audioTrackHolder)
    val currentTrackLiveData: LiveData<TrackData?> = audioTrackHolder.sessionLiveData

    // --- Internal runtime state ---

    // Jobs for background tasks
    private var downloadJob: Job? = null
    /**
     * This holds the latest category or track load, because both loaders reuse it.
     */
    private var categoriesJob: Job? = null

    // Tracks connection status internally (starts true)
    private var isConnected: Boolean = true

    // History of recent view events, used to return to the last navigation event
    private val recentViewEvents: ActionHistory<ViewEvent> = ActionHistory(10)

    // Search queries will be delivered through this flow to be debounced in init()
    private val _searchQueryFlow = MutableSharedFlow<String>(replay = 1)

    // View action flow: ViewEvent -> scan reduces to UI state stack; ViewAction used for reductions
    private val _viewEventFlow = MutableSharedFlow<ViewEvent>(replay = 1, extraBufferCapacity = 1)

    // Expose read-only config for UI
    val config: TrackSourceType
        get() = garneRexConfig

    companion object {
        private const val TAG = "GarneRexViewModel"
        /**
         * This is the debounce window for search queries.
         */
        private const val DELAY_200_MS = 200L
        /**
         * This is the delay before the in-progress status is shown.
         */
        private const val PROGRESS_DELAY_MS = 300L
    }

    // Initialization: build event -> action -> reduce pipeline, load initial content and
    // setup player and search debounce collection.
    init {
        // Build reactive reduction of view events into a stack of UI states:
        // scan applies reducer to previous stack entry and new ViewEvent producing new stack.
        val stateStack: Flow<Stack<GarneRexState>> = _viewEventFlow
            .scan(createInitialStack()) { currentStack: Stack<GarneRexState>, action: ViewEvent ->
                if (currentStack.isEmpty()) return@scan currentStack

                // record the event in the history
                recentViewEvents.add(action)

                // map ViewEvent to internal ViewAction then reduce existing state stack
                reduce(currentStack.peek(), action)?.let { innerAction ->
                    reduceState(currentStack, innerAction)
                } ?: currentStack
            }

        // Produce map of top state (what the UI should render)
        val latestState: Flow<GarneRexState?> = stateStack.map { stack ->
            if (!stack.isEmpty()) stack.peek() else null
        }.flowOn(Dispatchers.Default)

        // Launch: apply state updates on main thread
        viewModelScope.launch(Dispatchers.Main.immediate) {
            // This collector is the only writer of stateLiveData, and it writes on the main
            // thread.
            latestState.collect { state ->
                _stateLiveData.value = state
            }
        }

        // Initialize recent actions with a safe initial value and trigger loading
        recentViewEvents.add(ViewEvent.Dismiss)
        // For LOCAL this emits Refresh. replay = 1 on the view flow keeps the newest event, so a
        // collector that subscribes later still receives it.
        loadInitialContent()

        // Wire player progress reporting into LiveData flow
        audioPlayer.setOnProgressListener { position ->
            _positionLive.value = position
        }

        // Debounce search queries then map to behavior depending on current category
        viewModelScope.launch {
            // When the debounce fires, 200 ms after the last query, it reads contentData from
            // stateLiveData, so the load targets the page shown at that moment. Categories pages
            // search remote categories, Tracks pages search from offset 0, and the local page
            // searches the local loader without a category.
            _searchQueryFlow
                .debounce(DELAY_200_MS)
                .collect { query ->
                    when (val data = stateLiveData.value?.contentData) {
                        is ContentData.Categories -> loadCategories(data.category, query, remoteLoader)
                        is ContentData.Tracks -> loadTracks(query, data.category, remoteLoader, 0, 0)
                        is ContentData.EmptyContent -> loadTracks(query, null, localLoader, 0, 0)
                        // stateLiveData is null until the first state has been collected.
                        null -> Log.w(TAG, "Unhandled state - $data")
                    }
                }
        }

        // React to local loader changes (e.g., when local files become available)
        localLoader.addOnNewDataListener {
            val currentState = stateLiveData.value
            // Only the local page reacts here, and Previous reloads local tracks with that page's
            // current search query.
            if (currentState?.contentData is ContentData.EmptyContent) {
                _viewEventFlow.tryEmit(ViewEvent.Previous)
            }
            true
        }

        connectionManager.connect()
    }

    // --- Event reduction logic ---
    /**
     * Map a high-level ViewEvent to an internal ViewAction and optionally trigger side-effects.
     * Returns null for no state change.
     */
    private fun reduce(state: GarneRexState, action: ViewEvent): ViewAction? {
        // scan sits upstream of flowOn(Dispatchers.Default), so this reducer and reduceState run
        // on a Default thread, not on main. That is why LiveData is updated here with postValue.
        // Side effects still run when null is returned, and null leaves the stack unchanged.
        when (action) {
            is ViewEvent.Dismiss -> {
                // Initial dismiss (app start or reset): reload initial content
                loadInitialContent()
            }

            is ViewEvent.Refresh -> {
                // Toggle/force a refresh UI event
                _loadingLive.postValue(Event(true))
            }

            is ViewEvent.Back -> {
                // Load local repository root and request refresh
                loadTracks("", null, localLoader, 0, 0)
                // Refresh pushes an empty local page in Success state. The local tracks loaded
                // here arrive later through SetLoadingStatus.
                return ViewAction.Refresh
            }

            is ViewEvent.OpenCategory -> {
                val category = action.data.trackCategory

                if (category.isExpandable) {
                    // For expandable categories, load their child categories
                    loadCategories(category, state.searchQuery, remoteLoader)
                } else {
                    // Otherwise load tracks for the selected category
                    loadTracks(state.searchQuery, category, remoteLoader, 0, 0)
                }

                return ViewAction.OpenCategory(
                    action.data,
                    action.replaceExisting,
                )
            }

            is ViewEvent.Retry -> {
                // Pause the player and clear selected track
                audioPlayer.pause()
                audioPlayer.reset()
                return ViewAction.SetSelectedTrack(null)
            }

            is ViewEvent.Stop -> {
                // Pause playback and cancel any in-progress downloads; close the current page
                audioPlayer.pause()
                cancelDownload()
                return ViewAction.Close
            }

            is ViewEvent.ClearSearch -> {
                // Load the next page of tracks for the current category and query
                val categoryData =
                    stateLiveData.value?.contentData as? ContentData.Tracks
                val query = stateLiveData.value?.searchQuery ?: ""
                // Unless the top state's status is Success, ClearSearch is ignored, so it only
                // takes effect once a page of tracks has loaded.
                val status = state.loadingStatus as? TrackLoadState.Success ?: return null
                // The offset is the number of items already shown, so with 20 tracks loaded the
                // next request starts at 20. A non-zero offset with a category skips the progress
                // indicator and the pause in loadTracks.
                loadTracks(
                    query,
                    categoryData?.category,
                    remoteLoader,
                    status.trackList.size,
                    0,
                )
                // The status carries the list already shown, and handleTracksLoaded turns it into
                // SuccessLoadMore. The new page arrives later through SetLoadingStatus.
                return ViewAction.LoadMoreTracks(categoryData?.category, status)
            }

            is ViewEvent.PerformSearch -> {
                // Emit query into debounce flow — actual behavior triggered when it emits
                _searchQueryFlow.tryEmit(action.query)
                return ViewAction.PerformSearch(action.query)
            }

            is ViewEvent.SetLoadingStatus -> {
                return ViewAction.SetLoadingStatus(action.status)
            }

            is ViewEvent.TogglePlayback -> {
                // Toggle playback for clicked track: pause if playing the same, otherwise start new
                return if (state.selectedTrack == action.track) {
                    audioPlayer.pause()
                    audioPlayer.reset()
                    ViewAction.SetSelectedTrack(null)
                } else {
                    audioPlayer.setSource(action.track.uri)
                    // A different track replaces the player source and plays from position 0.
                    audioPlayer.setAutoPlay(
                        true,
                        0L
                    ) // autoplay from 0
                    ViewAction.SetSelectedTrack(action.track)
                }
            }

            is ViewEvent.Skip -> {
                // Pause playback when skipping within browser (keeps selection)
                audioPlayer.pause()
                return ViewAction.SetPaused(true)
            }

            is ViewEvent.Next -> {
                // Resume playback from last known position
                audioPlayer.setAutoPlay(true, _positionLive.value ?: 0L)
                return ViewAction.SetPaused(false)
            }

            is ViewEvent.StartDownloadingTrack -> {
                // Start download state and initiate DownloadManager worker
                downloadTrack(action.track, action.categoryTitle)
                // The download job starts here, before reduceState marks the track as downloading.
                return ViewAction.StartDownloadingTrack(action.track)
            }

            is ViewEvent.FinishDownloadingTrack -> {
                // Cancel any in-progress download operation on finish (cleanup)
                cancelDownload()
                return ViewAction.FinishDownloadingTrack(action.track)
            }

            is ViewEvent.Previous -> {
                // If in EmptyContent state, reload local tracks
                when (state.contentData) {
                    is ContentData.EmptyContent -> {
                        loadTracks(state.searchQuery, null, localLoader, 0, 0)
                    }

                    else -> Unit
                }
            }

            is ViewEvent.Pause -> {
                // Go back to the last navigation event (Dismiss if none is found):
                // drop it and everything after it from the history, then emit it again
                val lastEvent = recentViewEvents.lastOrNull {
                    it is ViewEvent.Dismiss || it is ViewEvent.OpenCategory
                } ?: ViewEvent.Dismiss

                // The Pause event is already the newest history entry, because scan records each
                // event before calling reduce. With history [Dismiss, OpenCategory, Refresh,
                // Pause], index is 1, lastIndex is 3 and removeCount is 3, which leaves [Dismiss].
                val index = recentViewEvents.indexOfLast { it == lastEvent }
                val removeCount = recentViewEvents.lastIndex - index + 1
                repeat(removeCount) { recentViewEvents.removeLast() }
                // This emission is reduced in a later scan step, after RetryLastOperation has
                // marked the top state as retrying. scan then records it in the history again.
                _viewEventFlow.tryEmit((lastEvent as? ViewEvent.OpenCategory)?.copy(replaceExisting = true) ?: lastEvent)

                // showLoading sets InProgress(true), so the replayed load keeps the retry flag,
                // because pushCategory and showDelayedProgress both copy isRetry from the current
                // top state.
                return ViewAction.RetryLastOperation(lastEvent)
            }

            is ViewEvent.Play -> {
                // Clear selected track in shared holder (used by other components)
                audioTrackHolder.session = null
            }

            is ViewEvent.Reset -> {
                // Connection restored: unless local content is shown, go back to the last navigation event
                if (state.contentData !is ContentData.EmptyContent) {
                    // This goes through a Pause event, which is reduced in a later scan step and
                    // replays the last navigation event.
                    onNavigateBack()
                }
            }

            is ViewEvent.Cancel -> {
                // If playing, pause and reset selected track
                if (state.selectedTrack != null) {
                    audioPlayer.pause()
                    audioPlayer.reset()
                    // Only the player is paused and stopEvents fires here; selectedTrack stays in
                    // the state.
                    _stopLive.postValue(Event(true))
                }

                // A lost connection, a cancelled load and a cancelled download all end here, and
                // each one sets the status to Error(Cancelled).
                val error = ErrorResult.Cancelled()
                return ViewAction.SetLoadingStatus(TrackLoadState.Error(error))
            }
        }

        return null
    }

    // --- Helpers for stack-based UI reduction (internal ViewAction mapping) ---

    /**
     * Create initial state stack depending on configuration:
     * - REMOTE_LOCAL / REMOTE -> Categories or Tracks depending on remote availability
     * - LOCAL -> EmptyContent
     */
    private fun createInitialStack(): Stack<GarneRexState> {
        val contentData = when (garneRexConfig) {
            TrackSourceType.REMOTE_LOCAL, TrackSourceType.REMOTE -> {
                // This must match the branch in loadInitialContent, so that the initial
                // contentData has the type the first load result is meant for.
                if (remoteLoader.isAvailable()) ContentData.Categories(null)
                else ContentData.Tracks(null)
            }

            TrackSourceType.LOCAL -> ContentData.EmptyContent
        }

        return Stack<GarneRexState>().apply {
            add(
                GarneRexState(
                    loadingStatus = TrackLoadState.InProgress(false),
                    contentData = contentData,
                    searchQuery = "",
                    selectedTrack = null,
                    downloadedTrack = null,
                    lastChosenItem = null,
                )
            )
        }
    }

    /**
     * Reduce internal ViewAction into stack of GarneRexState.
     * Not pure function — it pushes/pops states on provided stack object.
     */
    private fun reduceState(
        stateQueue: Stack<GarneRexState>,
        action: ViewAction
    ): Stack<GarneRexState> {
        when (action) {
            is ViewAction.Refresh -> {
                val state = GarneRexState(
                    loadingStatus = TrackLoadState.Success(emptyList()),
                    contentData = ContentData.EmptyContent,
                    searchQuery = "",
                    selectedTrack = null,
                    downloadedTrack = null,
                    lastChosenItem = null,
                )
                // In LOCAL mode the local page replaces the initial EmptyContent state, so the
                // stack stays one page deep. In the remote modes it is stacked above the remote
                // page, so Close returns there.
                if (garneRexConfig == TrackSourceType.LOCAL) stateQueue.pop()
                stateQueue.push(state)
            }

            is ViewAction.OpenCategory -> {
                pushCategory(action, stateQueue)
            }

            is ViewAction.Close -> {
                // Close UI: pop current state and re-run category action for parent category if needed
                stateQueue.pop()
                // Closing the last page leaves the stack empty. From then on scan returns the
                // empty stack for every event, without recording or reducing it.
                if (!stateQueue.isEmpty()) {
                    when (val currentData = stateQueue.peek().contentData) {
                        is ContentData.Categories -> currentData.category?.apply {
                            // replaceExisting is true, so the reopened parent replaces its own
                            // page instead of stacking a copy, and reduce reloads its content. A
                            // parent whose category is null is not reopened.
                            postCategoryAction(BrowserItem.Category2(this))
                        }

                        is ContentData.Tracks -> currentData.category?.apply {
                            postCategoryAction(BrowserItem.Category2(this))
                        }

                        is ContentData.EmptyContent -> Unit
                    }
                }
            }

            is ViewAction.LoadMoreTracks -> {
                handleTracksLoaded(action, stateQueue)
            }

            is ViewAction.PerformSearch -> {
                applyFilter(action, stateQueue)
            }

            is ViewAction.SetLoadingStatus -> {
                applyTracksStatus(action, stateQueue)
            }

            is ViewAction.SetSelectedTrack -> {
                applyTrackPlaying(action, stateQueue)
            }

            is ViewAction.SetPaused -> {
                stateQueue.push(stateQueue.pop().copy(isPaused = action.isPaused))
                stateQueue.mapCurrentTracks { updateTracks(it, stateQueue.peek().selectedTrack, action.isPaused) }
            }

            is ViewAction.StartDownloadingTrack -> {
                applyTrackDownloading(action, stateQueue)
            }

            is ViewAction.FinishDownloadingTrack -> {
                handleTrackDownloaded(action, stateQueue)
            }

            is ViewAction.RetryLastOperation -> {
                showLoading(action, stateQueue)
            }
        }
        // The same Stack instance is mutated and returned, so every scan emission is that one
        // object.
        return stateQueue
    }

    /**
     * Handle download completion: update downloadedTrack and clear isDownloading flags.
     */
    private fun handleTrackDownloaded(
        action: ViewAction.FinishDownloadingTrack,
        queue: Stack<GarneRexState>
    ) {
        val state = queue.peek()
        // downloadedTrack is set only when the finished track's source is LOCAL; any other source
        // clears it.
        val selectedTrack =
            if (action.track.source == DataSourceType.LOCAL) action.track
            else null

        queue.pop()
        queue.push(state.copy(downloadedTrack = selectedTrack))

        // filterIsInstance drops every non-Track item from the shown list, so only tracks remain
        // after this.
        queue.mapCurrentTracks { tracks ->
            tracks.filterIsInstance<BrowserItem.Track>()
                .map { track -> track.copy(isDownloading = false) }
        }
    }

    private fun handleTracksLoaded(
        action: ViewAction.LoadMoreTracks,
        queue: Stack<GarneRexState>
    ) {
        val prevState = queue.peek()
        // A status other than Success yields an empty list and a null lastChosenItem.
        val loadedTracks = (action.status as? TrackLoadState.Success)?.trackList ?: emptyList()

        // The search query is reset to "", and the page becomes a Tracks page for the action's
        // category.
        val state = GarneRexState(
            loadingStatus = TrackLoadState.SuccessLoadMore(loadedTracks),
            contentData = ContentData.Tracks(action.category),
            searchQuery = "",
            selectedTrack = prevState.selectedTrack,
            downloadedTrack = prevState.downloadedTrack,
            lastChosenItem = loadedTracks.firstOrNull(),
            isPaused = prevState.isPaused,
        )

        queue.pop()
        queue.push(state)
    }

    /**
     * Push a category navigation state onto the queue.
     * Replaces top state if replaceExisting is set and queue non-empty.
     * Initializes loadingStatus to InProgress and picks lastChosenItem when replacing.
     */
    private fun pushCategory(
        action: ViewAction.OpenCategory,
        queue: Stack<GarneRexState>
    ) {
        val category = action.data.trackCategory

        val contentData = if (category.isExpandable) {
            ContentData.Categories(category)
        } else {
            ContentData.Tracks(category)
        }

        // This is read before any pop, so a page opened during a retry keeps showing as a retry.
        val isRetry = queue.peek()
            .loadingStatus.let { it is TrackLoadState.InProgress && it.isRetry }

        // When replacing, the top page is popped and its lastChosenItem is carried over. Otherwise
        // the top page stays and records the opened category as its lastChosenItem, and the new
        // page starts with none.
        val lastChosen = if (action.replaceExisting && !queue.isEmpty()) {
            // If replacing, carry over lastChosenItem so UI can keep selection
            queue.pop().lastChosenItem
        } else {
            val state = queue.peek()
                .copy(lastChosenItem = BrowserItem.Category2(action.data.trackCategory))

            queue.pop()
            queue.push(state)

            null
        }

        queue.push(
            GarneRexState(
                loadingStatus = TrackLoadState.InProgress(isRetry),
                contentData = contentData,
                searchQuery = "",
                selectedTrack = null,
                downloadedTrack = null,
                lastChosenItem = lastChosen,
            )
        )
    }

    /**
     * Apply search query to top state.
     */
    private fun applyFilter(
        action: ViewAction.PerformSearch,
        queue: Stack<GarneRexState>
    ) {
        val state = queue.peek()
        queue.pop()
        queue.push(state.copy(searchQuery = action.query))
    }

    /**
     * Toggle InProgress state to retry mode for last operation.
     */
    private fun showLoading(
        action: ViewAction.RetryLastOperation,
        queue: Stack<GarneRexState>
    ) {
        if (!queue.isEmpty()) {
            val state = queue.peek()
            queue.pop()
            queue.push(state.copy(loadingStatus = TrackLoadState.InProgress(true)))
        }
    }

    /**
     * Map loading status to top state and ensure playing flags are correct.
     * SetLoadingStatus -> (post-processed Success to mark currently playing track)
     */
    private fun applyTracksStatus(
        action: ViewAction.SetLoadingStatus,
        queue: Stack<GarneRexState>
    ) {
        val currentState = queue.peek()

        val loadingStatus = when (val status = action.status) {
            is TrackLoadState.Success -> {
                // isPlaying is set by comparing each id with the selected track. Only a Success
                // status is re-marked; other statuses are stored unchanged.
                TrackLoadState.Success(updateTracks(status.trackList, currentState.selectedTrack, currentState.isPaused))
            }

            else -> status
        }

        queue.pop()
        queue.push(currentState.copy(loadingStatus = loadingStatus))
    }

    /**
     * When a selected track changes (play/pause), update success lists and lastChosenItem.
     * If track is null then show last chosen or stop status unchanged.
     */
    private fun applyTrackPlaying(
        action: ViewAction.SetSelectedTrack,
        queue: Stack<GarneRexState>
    ) {
        val currentState = queue.peek()

        val loadingState = when (val status = currentState.loadingStatus) {
            is TrackLoadState.Success -> TrackLoadState.Success(
                updateTracks(status.trackList, action.track)
            )

            is TrackLoadState.SuccessLoadMore -> TrackLoadState.SuccessLoadMore(
                updateTracks(status.trackList, action.track)
            )

            else -> status
        }

        // A newly selected track becomes lastChosenItem. When the selection is cleared, the
        // previous lastChosenItem is kept only if a track was selected before; otherwise it
        // becomes null.
        val lastChosenItem = if (action.track != null) {
            BrowserItem.Track(action.track, true, true)
        } else {
            // If no track selected, but there was a previously chosen item, keep it visible
            if (currentState.selectedTrack != null) currentState.lastChosenItem else null
        }

        queue.pop()
        queue.push(
            currentState.copy(
                loadingStatus = loadingState,
                selectedTrack = action.track,
                lastChosenItem = lastChosenItem,
                isPaused = false,
            )
        )
    }

    /**
     * Start downloading: mark matching track as isDownloading = true in current lists.
     * Downloads are started by calling background worker in reduce() — this updates UI only.
     */
    private fun applyTrackDownloading(
        action: ViewAction.StartDownloadingTrack,
        queue: Stack<GarneRexState>
    ) {
        // Only the item whose id matches is marked as downloading and all others are cleared.
        // filterIsInstance also drops non-Track items.
        val track = action.track

        // Update lists to mark the currently downloading track
        queue.mapCurrentTracks { inputTracks ->
            inputTracks.filterIsInstance<BrowserItem.Track>()
                .map { it.copy(isDownloading = it.durationTrackData.id == track.id) }
        }
    }

    /**
     * Generic mapper updating the tracks inside top-of-stack state.
     * Accepts a transformation function that receives the primary track list and returns a new list.
     */
    private fun Stack<GarneRexState>.mapCurrentTracks(mapper: (inputTracks: List<BrowserItem>) -> List<BrowserItem>) {
        val currentState = peek()

        // Only Success and SuccessLoadMore lists are mapped; other statuses are copied unchanged.
        val loadingState = when (val status = currentState.loadingStatus) {
            is TrackLoadState.Success -> TrackLoadState.Success(mapper(status.trackList))
            is TrackLoadState.SuccessLoadMore -> TrackLoadState.SuccessLoadMore(mapper(status.trackList))
            else -> status
        }

        pop()
        push(currentState.copy(loadingStatus = loadingState))
    }

    /**
     * Update tracks lists to reflect which track is currently playing.
     * Returns a new list with Track.isPlaying (and isPaused) set for the matching track.
     */
    private fun updateTracks(
        tracks: List<BrowserItem>,
        updatedTrack: AudioTrack2?,
        isPaused: Boolean = false,
    ): List<BrowserItem> {
        return tracks.map { track ->
            when (track) {
                is BrowserItem.Track -> track.copy(
                    isPlaying = track.durationTrackData.id == updatedTrack?.id,
                    isPaused = isPaused && track.durationTrackData.id == updatedTrack?.id,
                )
                else -> track
            }
        }
    }

    // --- Invoking loads and reacting to load status mapping into ViewEvent ---

    /**
     * Load initial content depending on TrackSourceType:
     * - REMOTE_LOCAL: if remote available load categories, else load tracks from remote
     * - REMOTE: same as REMOTE_LOCAL
     * - LOCAL: trigger a Refresh event
     */
    private fun loadInitialContent() {
        when (garneRexConfig) {
            TrackSourceType.REMOTE_LOCAL, TrackSourceType.REMOTE -> {
                if (remoteLoader.isAvailable()) {
                    loadCategories(null, "", remoteLoader)
                } else {
                    loadTracks("", null, remoteLoader, 0, 0)
                }
            }

            TrackSourceType.LOCAL -> {
                _viewEventFlow.tryEmit(ViewEvent.Refresh)
            }
        }
    }

    /**
     * Start loading categories (expandable hierarchy).
     * - Cancels any running loads/downloads
     * - Shows a delayed progress indicator
     * - Emits SetLoadingStatus or Cancel into view flow
     */
    @Synchronized
    private fun loadCategories(
        category: TrackCategory?,
        filter: String,
        trackLoader: MusicLibraryRepository,
    ) {
        cancelDownload()
        // categoriesJob is shared with loadTracks, so starting either kind of load cancels the
        // pending one, and only the latest result reaches the view flow. Any running download is
        // cancelled too.
        categoriesJob?.cancel()
        categoriesJob = viewModelScope.launch {
            // Show delayed progress to avoid flicker for quick loads
            val progressJob = showDelayedProgress(this)

            val status = loadCategoryInternal(category, filter, trackLoader)

            progressJob.cancel()

            // A cancelled load becomes a Cancel event, which pauses a selected track and stores
            // Error(Cancelled) as the status.
            val statusEvent =
                if (status is TrackLoadState.Error && status.error is ErrorResult.Cancelled) {
                    ViewEvent.Cancel
                } else {
                    ViewEvent.SetLoadingStatus(status)
                }

            _viewEventFlow.tryEmit(statusEvent)
        }
    }

    /**
     * Internal categories loading logic.
     * Maps DataResult to TrackLoadState.Success/Error.
     */
    private suspend fun loadCategoryInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: MusicLibraryRepository,
    ): TrackLoadState = withContext(Dispatchers.Default) {
        when (val result = trackLoader.loadCategories(category, filter = filter)) {
            is DataResult.Success -> {
                val list = result.data.map { BrowserItem.Category2(it) }
                if (list.isNotEmpty()) TrackLoadState.Success(list)
                else {
                    // An empty result is an error: NoCategories without a filter,
                    // NoCategorySearchResults with one.
                    val error = if (filter.isEmpty()) ErrorResult.NoCategories()
                    else ErrorResult.NoCategorySearchResults()

                    TrackLoadState.Error(error)
                }
            }

            is DataResult.Failure -> {
                TrackLoadState.Error(result.error)
            }
        }
    }

    /**
     * Public-like entry to load tracks for given criteria.
     * Similar to loadCategories: cancels previous jobs, shows progress (if paging first load),
     * and emits result into view flow.
     */
    @Synchronized
    internal fun loadTracks(
        filter: String,
        category: TrackCategory?,
        trackLoader: MusicLibraryRepository,
        offset: Int,
        limit: Int,
    ) {
        cancelDownload()
        categoriesJob?.cancel()
        categoriesJob = viewModelScope.launch {

            // If loading from remote with category and we're not connected - cancel
            if (category != null && connectionStateLiveData.value != ConnectionState.CONNECTED) {
                // This branch is also taken when connectionStateLiveData has no value yet, because
                // asLiveData only collects while it has an active observer and null is not
                // CONNECTED. Loads without a category skip this check.
                _viewEventFlow.tryEmit(ViewEvent.Cancel)
                return@launch
            }

            // If loading first page (offset == 0) show initial loading indicator, otherwise skip
            val progressJob = if (category == null || offset == 0) {
                // First-page loads and loads without a category also stop playback and clear the
                // selected track through a Retry event.
                onPauseRequested()
                showDelayedProgress(this)
            } else null

            val status = loadTracksInternal(category, filter, trackLoader, offset, limit)

            progressJob?.cancel()

            val statusEvent = if (status is TrackLoadState.Error && status.error is ErrorResult.Cancelled)
                ViewEvent.Cancel else ViewEvent.SetLoadingStatus(status)

            _viewEventFlow.tryEmit(statusEvent)
        }
    }

    /**
     * Internal track loading logic with pagination and result mapping.
     */
    private suspend fun loadTracksInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: MusicLibraryRepository,
        offset: Int,
        limit: Int
    ): TrackLoadState = withContext(Dispatchers.Default) {
        // Tracks are always requested with SoundKind.ALL and SortOrder.DESC.
        when (val result = trackLoader.loadTracks(
            category = category,
            type = SoundKind.ALL,
            sortOder = SortOrder.DESC,
            filter = filter,
            offset = offset,
            limit = limit
        )
        ) {
            is DataResult.Success -> {
                val list = result.data.map { BrowserItem.Track(it, false, false) }
                if (list.isNotEmpty()) TrackLoadState.Success(list)
                else {
                    // An empty result is an error: NoTracks without a filter, NoSearchResults with
                    // one.
                    val error = if (filter.isEmpty()) ErrorResult.NoTracks()
                    else ErrorResult.NoSearchResults()

                    TrackLoadState.Error(error)
                }
            }

            is DataResult.Failure ->
                TrackLoadState.Error(result.error)
        }
    }

    /**
     * Emits an in-progress loading status after a short delay,
     * keeping the retry flag of the current state.
     */
    private fun showDelayedProgress(scope: CoroutineScope): Job {
        return scope.launch {
            // Wait before showing progress to avoid blinking for very short ops
            withContext(Dispatchers.Default) { delay(PROGRESS_DELAY_MS) }
            // withContext returns to the launching dispatcher, Dispatchers.Main.immediate from
            // viewModelScope, so this LiveData read runs on the main thread after the delay.
            val state = stateLiveData.value?.loadingStatus

            // This keeps the retry flag that showLoading set, so a replayed load still shows as a
            // retry.
            val isRetry = state is TrackLoadState.InProgress && state.isRetry

            _viewEventFlow.tryEmit(ViewEvent.SetLoadingStatus(TrackLoadState.InProgress(isRetry)))
        }
    }

    /**
     * Start downloading a track through SDK DownloadManager and map progress/completion
     */
    @Synchronized
    private fun downloadTrack(
        track: AudioTrack2,
        categoryTitle: String?
    ) {
        Log.d(TAG, "Download track = ${track.uri}")

        // Only one download runs at a time, so a new request cancels the previous one.
        cancelDownload()
        downloadJob = viewModelScope.launch {
            sdkDownloadManager.downloadTrackInternal(
                trackData = track,
                categoryName = categoryTitle,
                success = { finishedTrack ->
                    _viewEventFlow.tryEmit(ViewEvent.FinishDownloadingTrack(finishedTrack))
                },
                fail = { error ->
                    val event =
                        if (error is ErrorResult.Cancelled) ViewEvent.Cancel
                        else ViewEvent.SetLoadingStatus(TrackLoadState.Error(error))

                    _viewEventFlow.tryEmit(event)
                }
            )
        }
    }

    /**
     * Cancel current download job (if any)
     */
    @Synchronized
    private fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
    }

    // --- Helpers to post category actions back into view flow ---

    /**
     * Reopen a category, replacing the current page
     */
    private fun postCategoryAction(category: BrowserItem.Category2) {
        _viewEventFlow.tryEmit(ViewEvent.OpenCategory(category, true))
    }

    /**
     * Request stopping playback and clearing the selected track
     */
    fun onPauseRequested() {
        _viewEventFlow.tryEmit(ViewEvent.Retry)
    }

    // --- Lifecycle and public interactions exposed to UI ---

    /**
     * Returns whether feature is enabled by license controller.
     */
    fun isFeatureEnabled() = LicenseController.license.supportsGarneRex

    /**
     * Called when user requests stopping browser (user stop regardless connection).
     */
    fun onStopClicked() {
        _viewEventFlow.tryEmit(ViewEvent.Stop)
    }

    /**
     * Called by UI to update connection state flow. Emits Reset when became connected,
     * Cancel when lost connection.
     */
    fun onConnectionChanged(connectionState: ConnectionState) {
        // UNDEFINED is ignored and does not update isConnected. Only transitions emit, and since
        // isConnected starts true, a first disconnected state emits Cancel while a first connected
        // state emits nothing.
        if (connectionState != ConnectionState.UNDEFINED) {
            when {
                connectionState.isConnected() && !isConnected -> {
                    _viewEventFlow.tryEmit(ViewEvent.Reset)
                }

                !connectionState.isConnected() && isConnected -> {
                    _viewEventFlow.tryEmit(ViewEvent.Cancel)
                }

                else -> Unit
            }

            isConnected = connectionState.isConnected()
        }
    }

    /**
     * Requests the next page of tracks
     */
    fun onBackPressed() {
        // ClearSearch requires the current page's status to be Success.
        _viewEventFlow.tryEmit(ViewEvent.ClearSearch)
    }

    /**
     * Release the player instance (cleanup)
     */
    fun releasePlayer() {
        audioPlayer.release()
    }

    /**
     * Called when ViewModel cleared: release the local loader and the connection manager
     */
    override fun onCleared() {
        super.onCleared()

        localLoader.release()
        connectionManager.disconnect()
    }

    /**
     * User clicked category item in list
     */
    fun onCategoryClicked(data: BrowserItem.Category2) {
        _viewEventFlow.tryEmit(ViewEvent.OpenCategory(data))
    }

    /**
     * UI requests opening the local tracks
     */
    fun onRefresh() {
        _viewEventFlow.tryEmit(ViewEvent.Back)
    }

    /**
     * User pressed pause on UI control — pause playback
     */
    fun onPauseClicked() {
        _viewEventFlow.tryEmit(ViewEvent.Skip)
    }

    /**
     * User typed in search field — debounce through flow and emit action
     */
    fun onSearchQueryChanged(query: String) {
        // The query is written into the top state at once, while loading waits for the debounce
        // set up in init.
        _viewEventFlow.tryEmit(ViewEvent.PerformSearch(query))
    }

    /**
     * UI requests to clear the track held in the shared session holder
     */
    fun onSelectionCleared() {
        _viewEventFlow.tryEmit(ViewEvent.Play)
    }

    /**
     * UI requests resume — continues playback from saved position
     */
    fun onResumeClicked() {
        _viewEventFlow.tryEmit(ViewEvent.Next)
    }

    /**
     * UI requests back navigation from UI-level (e.g., device back or close button)
     */
    fun onNavigateBack() {
        _viewEventFlow.tryEmit(ViewEvent.Pause)
    }

    /**
     * Seek to position in ms
     */
    fun onSeek(pos: Long) {
        audioPlayer.seekTo(pos)
    }

    /**
     * Toggle playback/preview of a track
     */
    fun onTrackPlayRequested(data: BrowserItem.Track) {
        _viewEventFlow.tryEmit(ViewEvent.TogglePlayback(data.durationTrackData))
    }

    /**
     * Posts an event to loadingLiveData
     */
    fun onLoadingDismissed() {
        // Refresh only posts Event(true) to loadingLiveData, and reduce returns null, so the stack
        // is unchanged.
        _viewEventFlow.tryEmit(ViewEvent.Refresh)
    }

    /**
     * Cancel download of track (from UI)
     */
    fun onDownloadCancelRequested(trackData: BrowserItem.Track) {
        _viewEventFlow.tryEmit(ViewEvent.FinishDownloadingTrack(trackData.durationTrackData))
    }

    /**
     * Requests to download currently selected track, with optional folder title
     */
    fun onTrackDownloadRequested(trackData: BrowserItem.Track) {
        val data = stateLiveData.value?.contentData as? ContentData.Tracks
        // This falls back to "" when the top page is not a Tracks page or has no category, so the
        // folder title passed on is never null here.
        val title = data?.category?.title ?: ""

        _viewEventFlow.tryEmit(ViewEvent.StartDownloadingTrack(trackData.durationTrackData, title))
    }
}
