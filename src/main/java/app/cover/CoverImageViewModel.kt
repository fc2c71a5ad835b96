/*
 * Drives a screen for choosing a video cover. A looping player shows the edit on a surface, a
 * thumbnail strip is built from the same clip ranges, and the cover is either a frame captured
 * from the player or an image copied from the gallery. attachSurface must run before frames can be
 * requested, and detachSurface releases the player and cancels thumbnail work. Cover state goes
 * out through coverData, playback status as one-shot events through playbackState, and errors
 * through errorMessage. Thumbnail results arrive through the b and c overrides.
 */
package app.cover

import app.effects.media.ClickGuard
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.editor4.TrackVolumeViewModel
import com.fenriro.sdk.ve.thumbs.a_2
import com.fenriro.sdk.ve.thumbs.b_2
import com.fenriro.sdk.ve.thumbs.e_2
import com.fenriro.sdk.ve.thumbs.g_2
import com.fenriro.sdk.ve.thumbs.h_2
import app.json.EditorConfig
import app.json.EditorSession
import app.json.PlayerHolder
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import app.editor3.LoadResult
import app.editor3.ThumbCollectorRegistry
import app.player.PlayerError
import app.player.VideoPlayer
import app.player.VideoPlayerProvider
import res.R.string as ShareStrings
import app.draft2.FileValidationResult
import app.draft2.FileValidator
import app.ui2.isEmptyUri
import app.ui.Event

class CoverImageViewModel(
    private val context: Context,
    val editorConfig: EditorConfig,
    private val sessionHelper: EditorSession,
    private val exportParamsHolder: PlayerHolder,
    private val mediaDataGalleryValidator: FileValidator,
    private val videoPlayerProvider: VideoPlayerProvider,
    val actionHandler: ClickGuard,
    private val thumbCollectorsCache: ThumbCollectorRegistry
) : TrackVolumeViewModel(), g_2 {

    /**
     * Stays null until attachSurface creates a player, and detachSurface sets it back to null;
     * togglePlayback reports Idle while it is null.
     */
    private var player: VideoPlayer? = null

    private var thumbCollector: a_2? = null

    private val _playbackState = MutableLiveData<Event<LoadResult>>(Event(LoadResult.Loading))
    val playbackState: LiveData<Event<LoadResult>> get() = _playbackState

    private val _coverData = MutableLiveData<CoverData>(CoverData(Uri.EMPTY))
    val coverData: LiveData<CoverData> get() = _coverData

    private val _thumbsResult = MutableLiveData<b_2.b_3>()
    val thumbsResult: LiveData<b_2.b_3> get() = _thumbsResult

    /**
     * Maps each item's f() id to the index of its first bitmap in the flattened thumbnail list,
     * and is rebuilt on every call to c.
     */
    private var thumbPositions = emptyMap<ParcelUuid, Int>()

    /**
     * With replay 1, late collectors get the latest list; DROP_OLDEST means tryEmit replaces the
     * buffered value instead of failing.
     */
    private val thumbsFlow = MutableSharedFlow<List<Bitmap>>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val thumbs: SharedFlow<List<Bitmap>> get() = thumbsFlow.asSharedFlow()

    /**
     * Kept across player recreation so attachSurface can seek the new player back to it;
     * resetUnlessGallery sets it back to 0.
     */
    private var playbackPosition: Long = 0

    /**
     * @return `true` if cover image is from gallery
     * */
    var fromGallery = false
        private set

    private val thumbsObserver = h_2(this)

    private val _errorMessage = MutableLiveData<Event<String>>()
    val errorMessage: LiveData<Event<String>> get() = _errorMessage

    private val playerListener = object : VideoPlayer.PlayerListener {
        override fun onError(error: PlayerError) {
            Log.e(TAG, "Playback error: $error")
            // postValue may be called from any thread, unlike setting value directly.
            _errorMessage.postValue(Event(context.resources.getString(ShareStrings.playbackError)))
        }

        override fun onFrame(bmp: Bitmap) {
            // If saving fails, Success is still posted, carrying Uri.EMPTY.
            val coverUri = sessionHelper.saveBitmap(bmp) ?: Uri.EMPTY
            _coverData.postValue(CoverData(coverUri))
            _playbackState.postValue(Event(LoadResult.Success(coverUri)))
        }
    }

    private fun cancelThumbs() {
        thumbCollector?.Q()
    }

    fun generateThumbs(thumbsCount: Int) {
        // Nothing runs without player params; the previous collector's work is cancelled before a
        // new collector is fetched.
        val params = exportParamsHolder.player ?: return
        cancelThumbs()

        val thumbsOptions = e_2.b_2(
            0,
            0,
            thumbsCount,
            Long.MAX_VALUE
        )

        // Builds one request item per range, with that range's play window as a LongRange.
        val items = params.videoRangeList.ranges.map {
            e_2.a_2(
                it.mediaId,
                it.sourceUri,
                LongRange(it.playFromMs, it.playToMs),
                it.rotation
            )
        }

        val thumbsRequest = e_2(thumbsOptions, items)

        thumbCollector = thumbCollectorsCache.getThumbCollector(
            name = "CoverImageViewModel",
            messageHandler = thumbsObserver
        )
        thumbCollector?.O(thumbsRequest)
        thumbCollector?.K()
    }

    fun seekTo(position: Long) {
        playbackPosition = position
        // The player takes an Int, so the Long position is narrowed with toInt.
        player?.seekTo(playbackPosition.toInt())
    }

    fun attachSurface(surfaceHolder: SurfaceHolder) {
        val params = exportParamsHolder.player ?: return
        var newPlayer = player
        // A ready player is kept as it is; a missing or non-ready one is replaced by a new player.
        if (newPlayer?.isReady() == true) return

        newPlayer = videoPlayerProvider.createPlayer(params.size)
        player = newPlayer

        if (newPlayer.isReady()) {
            newPlayer.setLooping(true)
            newPlayer.setPlayerListener(playerListener)
            newPlayer.setSurface(surfaceHolder)
            newPlayer.applyEffects(params.effects)
            newPlayer.setRanges(params.videoRangeList.ranges, 0)
            // The seek runs last, after ranges are set, restoring playbackPosition on the new
            // player.
            seekTo(playbackPosition)
        } else {
            val message = context.resources.getString(ShareStrings.playerInitializerError)
            // Assigned directly, so this path must run on the main thread.
            _errorMessage.value = Event(message)
        }
    }

    fun resetPlayback() {
        _playbackState.value = Event(LoadResult.Loading)
    }

    fun togglePlayback() {
        // An existing cover re-posts Success with its uri. With no cover and no player the state
        // is Idle. Otherwise the state is Loading and a frame is requested.
        val coverData = coverData.value ?: CoverData(Uri.EMPTY)
        if (coverData.uri != Uri.EMPTY) {
            _playbackState.value = Event(LoadResult.Success(coverData.uri))
            _coverData.value = coverData
        } else if (player == null) {
            _playbackState.value = Event(LoadResult.Idle)
        } else {
            // Loading is set before the frame request. The frame then arrives through onFrame,
            // which posts Success with the saved cover.
            _playbackState.value = Event(LoadResult.Loading)
            player?.requestFrame()
        }
    }

    override fun b(data: Map<ParcelUuid, List<Bitmap>>) {
        // Bitmaps from every item are joined into one list in the map's iteration order.
        thumbsFlow.tryEmit(
            value = data.values.flatten()
        )
    }

    override fun c(result: b_2.b_3) {
        // Running sum of the thumb counts gives each item's thumb offset
        val timeMarks = listOf(0) + result.d().dropLast(1).map { it.e() }.runningReduce { t, p -> t + p }
        // zip stops at the shorter list, so an empty d() gives an empty map.
        thumbPositions = result.d().map { it.f() }.zip(timeMarks).toMap()
        _thumbsResult.value = result
    }

    fun resetCover() {
        _coverData.value = CoverData(Uri.EMPTY)
        fromGallery = false
    }

    /**
     * Loads selected cover image from gallery
     * */
    fun loadSource(source: Uri?, contentResolver: ContentResolver): Boolean {
        // A null or empty source counts as success and leaves the cover unchanged.
        if (source == null || source.isEmptyUri) return true
        if (mediaDataGalleryValidator.validate(uri = source) == FileValidationResult.VALID_FILE) {
            val targetFolder = context.cacheDir
            // The image is copied into the cache dir; if the copy fails, false is returned and no
            // state changes.
            val coverUri = sessionHelper.copyToDir(
                uri = source,
                targetDir = targetFolder,
                contentResolver = contentResolver
            ) ?: return false
            fromGallery = true
            _coverData.value = CoverData(
                uri = coverUri,
                isFromGallery = true
            )
            return true
        } else {
            return false
        }
    }

    fun detachSurface(surfaceHolder: SurfaceHolder) {
        cancelThumbs()
        // The surface is detached before the player is handed back to the provider.
        player?.setSurface(null)
        player?.let {
            videoPlayerProvider.releasePlayer(it)
        }
        player = null
    }

    fun resetUnlessGallery() {
        // A gallery cover survives this reset; a frame-based cover is cleared.
        if (!fromGallery) _coverData.value = CoverData(Uri.EMPTY)
        playbackPosition = 0
    }

    /**
     * isFromGallery defaults to false; only loadSource sets it to true.
     */
    data class CoverData(
        val uri: Uri,
        val isFromGallery: Boolean = false
    )

    companion object {
        private const val TAG = "CoverImageViewModel"
    }
}
