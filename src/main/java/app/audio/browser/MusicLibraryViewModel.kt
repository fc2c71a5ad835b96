/*
 * Holds the music library browser's screen state and follows connectivity. On construction it
 * connects the ConnectionMonitor and collects its connectionState flow in viewModelScope, passing
 * each emission through isConnected() into the active flag via setActive. The collector is bound
 * to viewModelScope, so it is cancelled when the ViewModel is cleared, and onCleared then calls
 * disconnect. View state, tracks, categories, selection, errors, position and loading are each
 * kept in their own MutableLiveData holder.
 */
package app.audio.browser

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.garnerex.device.BrowserItem
import app.garnerex.device.DownloadManager
import app.music2.MusicLibraryConfig
import app.draft2.ConnectionMonitor
import app.draft2.DurationFormatter2
import app.draft2.TrackValidator
import app.draft2.VideoPlayer
import app.draft2.isConnected
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import audio.browser.MusicLibraryRepository
import app.effects.media.MediaSizeProvider
import audio.browser.AudioTrack2
import app.ui.Event

class MusicLibraryViewModel(
    private val musicLibraryTrackLoader: MusicLibraryRepository,
    private val audioPlayer: VideoPlayer,
    private val musicDataExtractor: MediaSizeProvider,
    private val sdkDownloadManager: DownloadManager,
    private val connectionManager: ConnectionMonitor,
    private val musicLibraryConfig: MusicLibraryConfig,
    private val durationFormatter: DurationFormatter2,
    private val trackDataValidator: TrackValidator
): ViewModel() {

    private val _state = MutableLiveData<Event<ViewState>>()

    private var items: MutableList<BrowserItem> = mutableListOf()

    private val _tracks = MutableLiveData<List<AudioTrack2>>()

    private val _categories = MutableLiveData<List<BrowserItem.Category2>>()

    private val _selectedTrack = MutableLiveData<AudioTrack2?>()

    private val _errorState = MutableLiveData<Event<String>?>()

    /**
     * The selected position starts at 0 before anything is chosen.
     */
    private val _selectedPosition = MutableLiveData(0)

    /**
     * Starts true, so the ViewModel counts as active until the first connection state arrives;
     * after that it follows isConnected() of the latest emission.
     */
    private var active = true

    private val _isLoading = MutableLiveData(false)

    /**
     * A val with no initializer, so init must assign it before construction finishes.
     */
    private val collectionJob: Job

    private var searchQuery = ""


    /**
     * connect runs before the collector starts, and onCleared calls disconnect, so the two calls
     * pair over this ViewModel's lifetime.
     */
    init {
        connectionManager.connect()
        collectionJob = connectionManager.connectionState
            .onEach {
                // Runs on every emission, so a later disconnected state sets active back to false.
                setActive(it.isConnected())
            }
            .launchIn(viewModelScope)
    }

    /**
     * Undoes the connect made in init.
     */
    override fun onCleared() {
        super.onCleared()
        connectionManager.disconnect()
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    companion object
}
