/*
 * Serves a music library from a remote track-generation service: it fetches an access token and a
 * category tree, then asks the service to generate tracks for a chosen category and polls until
 * they are ready. loadCategories builds categoriesTree once, and loadTracks goes through
 * loadTracksInternal, which chains generateTracks, waitForTracksGenerated and checkTracksStatus.
 * The access token is set only during category loading and is read by every track request, so
 * categories must load first. Network work runs on Dispatchers.IO, and makeSafeApiCall turns
 * exceptions into DataResult.Failure values. Generated tracks build up per category in a timed
 * cache that loadTracks reads and writes.
 */
package app.tallarel

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.fenriro.sdk.garnerex.tallarel.BaseParams
import com.fenriro.sdk.garnerex.tallarel.GetPATRequest
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import com.fenriro.sdk.garnerex.tallarel.RequestTrackParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackRequestParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import com.fenriro.sdk.garnerex.tallarel.TrackStatusRequestParams
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import util.TimedCache
import util.TreeNode
import app.draft2.SoundKind
import app.draft2.SortOrder
import app.ui2.containsText
import app.ui2.getPreference
import app.ui2.putPreference
import app.garnerex.device.DataResult
import app.garnerex.device.ErrorResult
import app.garnerex.device.TallarelApiConfig
import java.net.SocketTimeoutException
import audio.browser.ApiErrorParser
import audio.browser.AudioTrack2
import audio.browser.Fetcher
import audio.browser.MusicLibraryRepository
import audio.browser.TrackCategory
import java.net.ConnectException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The three Fetcher mappers turn raw service responses into a category tree or a list of
 * generation tasks, and apiExceptionParser turns HTTP failures into ErrorResult values.
 */
internal class TallarelTrackLoader(
    private val context: Context,
    private val tallarelApiService: TallarelClient,
    private val tallarelApiConfig: TallarelApiConfig,
    private val getPlayMusicMapper: Fetcher<GetPlayMusicResponse, TreeNode<TrackCategory>>,
    private val requestTrackMapper: Fetcher<RequestTrackResponse, List<GenerateTrackTask>>,
    private val trackStatusMapper: Fetcher<TrackStatusResponse, List<GenerateTrackTask>>,
    private val apiExceptionParser: ApiErrorParser,
) : MusicLibraryRepository {

    companion object {
        private const val TAG = "TallarelTrackLoader"
        private const val KEY_TALLAREL_ID = "KEY_TALLAREL_ID"
        /**
         * Ten minutes, which is 600000 ms.
         */
        private val CACHE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10)
    }

    /**
     * Assigned only after a successful category load and never replaced afterwards, so later
     * loadCategories calls reuse this tree.
     */
    private lateinit var categoriesTree: TreeNode<TrackCategory>
    private lateinit var tallarelPAT: String

    /**
     * Keyed by the category node, holding every track generated for it so far. loadTracks treats a
     * missing or empty entry as a signal to generate again.
     */
    private var tracksCache = TimedCache<TrackCategory, List<AudioTrack2>>(10, CACHE_TIMEOUT_MS)

    /**
     * The token request and the categories request run in that order inside makeSafeApiCall, so a
     * failure in either becomes a Failure rather than an exception.
     */
    private suspend fun loadCategoriesInternal() = makeSafeApiCall {
        // Sets tallarelPAT before any request that sends it, including the later track requests.
        getTallarelPAT()
        val params = GetPlayMusicRequestParams(params = BaseParams(tallarelPAT))
        // The start time only feeds the duration log line.
        var startTime = SystemClock.elapsedRealtime()
        val getPlayMusicResponse = tallarelApiService.getTallarelApi().getPlayMusic(params)
        Log.d(TAG, "Categories loaded. Time = ${SystemClock.elapsedRealtime() - startTime} ms")

        getPlayMusicMapper.fetch(getPlayMusicResponse)
    }

    /**
     * Requests generation, polls until done, then appends the new tracks to those already cached
     * for this category and returns the combined list.
     */
    private suspend fun loadTracksInternal(category: TrackCategory?): DataResult<List<AudioTrack2>> = makeSafeApiCall {
        // A null category fails with NoData before any network call.
        category ?: return@makeSafeApiCall DataResult.Failure(ErrorResult.NoData())

        var time = SystemClock.elapsedRealtime()
        val generateTracksResult = generateTracks(category)
            .also { Log.d(TAG, "Generate tracks. Time = ${SystemClock.elapsedRealtime() - time} ms") }
        // This check must come before waitForTracksGenerated, which casts its argument to Success
        // and would throw on a Failure.
        if (generateTracksResult is DataResult.Failure<List<GenerateTrackTask>>) {
            return@makeSafeApiCall DataResult.Failure(generateTracksResult.error)
        }
        when (val result = waitForTracksGenerated(generateTracksResult)) {
            is DataResult.Failure<List<GenerateTrackTask>> -> DataResult.Failure(result.error)
            is DataResult.Success<List<GenerateTrackTask>> -> {
                // A finished poll with no matching tasks becomes EmptyResult instead of an empty
                // success.
                if (result.data.isEmpty()) {
                    DataResult.Failure(ErrorResult.EmptyResult())
                } else {
                    // A copy of the cached list is used, so numbering continues. With 3 cached
                    // tracks and 2 new tasks, the titles are "Track 4" and "Track 5".
                    val tracks = tracksCache[category]?.toMutableList() ?: mutableListOf()

                    val list = result.data.mapIndexed { index, generateTrackTask ->
                        AudioTrack2.createRemote(
                            title = "Track ${tracks.size + index + 1}",
                            uri = Uri.parse(generateTrackTask.url),
                            durationMs = TimeUnit.SECONDS.toMillis(tallarelApiConfig.generatedTrackDurationSec.toLong())
                        )
                    }
                    tracks.addAll(list)
                    Log.d(
                        TAG,
                        "Tracks ${tracks.size} loaded. Time = ${SystemClock.elapsedRealtime() - time} ms"
                    )
                    // This is the whole accumulated list, which loadTracks writes back into the
                    // cache.
                    DataResult.Success(tracks)
                }
            }
        }
    }

    /**
     * Runs the block on the IO dispatcher. HTTP errors keep their status code and message for the
     * parser. Timeouts and refused connections become NoConnection, and any other exception, such
     * as a failed require or an unset lateinit, becomes NoData. The generic catch must stay last,
     * or it would absorb the specific cases.
     */
    private suspend fun <T> makeSafeApiCall(block: suspend () -> DataResult<T>): DataResult<T> {
        return withContext(Dispatchers.IO) {
             try {
                block.invoke()
            } catch (e: HttpException) {
                Log.e(TAG, "Tallarel api error", e)
                DataResult.Failure(
                    apiExceptionParser.parse(
                        ApiException(
                            code = e.code(),
                            text = e.message()
                        )
                    )
                )
            } catch (e: SocketTimeoutException) {
                Log.e(TAG, "Tallarel api error", e)
                DataResult.Failure(ErrorResult.NoConnection())
            } catch (e: ConnectException) {
                Log.e(TAG, "Tallarel api error", e)
                DataResult.Failure(ErrorResult.NoConnection())
            } catch (e: Exception) {
                Log.e(TAG, "Tallarel api error", e)
                DataResult.Failure(ErrorResult.NoData())
            }
        }
    }

    /**
     * Sends the generation request and returns the raw response for requestTrackMapper.
     */
    private suspend fun requestTracks(requestParams: RequestTrackRequestParams) = coroutineScope {
        withContext(Dispatchers.IO) {
            tallarelApiService.getTallarelApi().requestTrack(requestParams)
        }
    }

    private suspend fun waitForTracksGenerated(
        generatedTracksResult: DataResult<List<GenerateTrackTask>>,
    ): DataResult<List<GenerateTrackTask>> {
        // The caller has already ruled out Failure. The cast throws for any other result type.
        val generatedTasks = (generatedTracksResult as DataResult.Success).data
        return if (allTracksDone(generatedTasks)) {
            // All tracks have already been generated
            DataResult.Success(generatedTasks)
        } else {
            // Check task/s statuses
            val ids = generatedTasks.map { it.id }
            // The status call takes no ids, so the response is filtered down to the ids from this
            // generation request.
            var checkTracksStatusResult = checkTracksStatus(ids.toHashSet())
            var checkedTracks: List<GenerateTrackTask> = emptyList()

            // Each round makes one status request. A Failure returns at once, and the loop ends
            // only when every filtered task is DONE. If no returned task matches, all() is true on
            // the empty list, so the loop stops and the caller reports EmptyResult.
            do {
                when (checkTracksStatusResult) {
                    is DataResult.Failure<List<GenerateTrackTask>> -> return DataResult.Failure(
                        checkTracksStatusResult.error
                    )
                    is DataResult.Success<List<GenerateTrackTask>> -> checkedTracks =
                        checkTracksStatusResult.data.filter { ids.contains(it.id) }
                }
                val tracksDone = allTracksDone(checkedTracks)
                if (!tracksDone) {
                    // The wait between polls is 500 ms, so four rounds spend at least 1.5 s
                    // waiting.
                    delay(500)
                    checkTracksStatusResult = checkTracksStatus(ids.toHashSet())
                }
            } while (!tracksDone)

            DataResult.Success(checkedTracks)
        }
    }

    /**
     * Uses tallarelPAT, which only getTallarelPAT sets during category loading. Before that, the
     * lateinit read throws, and the enclosing makeSafeApiCall turns it into NoData.
     */
    private suspend fun checkTracksStatus(ids: Set<String>): DataResult<List<GenerateTrackTask>> {
        val startTime = SystemClock.elapsedRealtime()
        // Reads the token captured by getTallarelPAT. The ids are used only in the log message
        // below.
        val params = TrackStatusRequestParams(params = BaseParams(tallarelPAT))
        return withContext(Dispatchers.IO) {
            val trackStatusResponse = tallarelApiService.getTallarelApi().getTrackStatus(params)
            Log.d(
                TAG,
                "Check tracks status. Time = ${SystemClock.elapsedRealtime() - startTime} ms; response = [${
                    trackStatusResponse.message(ids)
                }]"
            )
            // The mapper's task list is what the polling loop filters by id.
            trackStatusMapper.fetch(trackStatusResponse)
        }
    }

    private suspend fun generateTracks(category: TrackCategory?): DataResult<List<GenerateTrackTask>> {
        return withContext(Dispatchers.IO) {
            // Throws IllegalArgumentException unless the node is a TRACKS leaf. Under
            // makeSafeApiCall that becomes NoData.
            require(
                category != null && category.type == TrackCategory.TrackCategoryType.TRACKS
            )
            val categoryTitle = category.findAncestor(TrackCategory.TrackCategoryType.CATEGORY)
            val groupTitle = category.findAncestor(TrackCategory.TrackCategoryType.GROUPS)
            // Joins the ancestor ids with dots. Ids 2, 5 and 7 give "2.5.7", and a missing
            // ancestor puts the text "null" in its slot, as in "null.5.7".
            val playlistIndex = "${categoryTitle?.id}.${groupTitle?.id}.${category.id}"
            Log.d(TAG, "Generate tracks: category = ${categoryTitle?.title}, group = ${groupTitle?.title}, playlist = $playlistIndex, duration = ${tallarelApiConfig.generatedTrackDurationSec}")
            // Numeric config values are sent as strings. numberOfTracks sets how many tasks the
            // service creates.
            val requestTrackParams = RequestTrackParams(
                tallarelPAT = tallarelPAT,
                playlistIndex = playlistIndex,
                duration = tallarelApiConfig.generatedTrackDurationSec.toString(),
                format = tallarelApiConfig.generatedTrackFormat,
                intencity = tallarelApiConfig.generatedTrackIntencity,
                bitrate = tallarelApiConfig.generateTrackBitrate.toString(),
                numberOfTracks = tallarelApiConfig.generatedTracksAmount.toString()
            )
            val requestTrackRequestParams = RequestTrackRequestParams(params = requestTrackParams)
            val time = SystemClock.elapsedRealtime()
            requestTracks(requestTrackRequestParams)
                .also {
                    Log.d(
                        TAG,
                        "Request tracks : tracks number = ${tallarelApiConfig.generatedTracksAmount}, time = ${SystemClock.elapsedRealtime() - time} ms"
                    )
                }
                .let {
                    // Converts the response into generation tasks, whose ids drive the status
                    // polling.
                    requestTrackMapper.fetch(it)
                }
        }
    }

    private fun allTracksDone(checkedTracks: List<GenerateTrackTask>): Boolean {
        // Returns true for an empty list, which ends polling in waitForTracksGenerated.
        return checkedTracks.all { task -> task.status == TaskStatus.DONE }

    }

    /**
     * Exchanges the device id, licence and token for an access token. A response without data or
     * pat stores an empty string.
     */
    private suspend fun getTallarelPAT() {
        val patRequestParams = GetPATRequest.GetPatRequestParams(
            params = GetPATRequest.RequestPATParams(
                customId = getOrCreateTallarelId(),
                license = tallarelApiConfig.tallarelLicence,
                token = tallarelApiConfig.tallarelToken
            )
        )
        val patResponse = tallarelApiService.getTallarelApi().getServiceAccess(patRequestParams)
        tallarelPAT = patResponse.data?.pat ?: ""
    }

    private fun getOrCreateTallarelId(): String {
        // The id is stored under KEY_TALLAREL_ID in the private "tallarel_settings" preferences
        // file.
        val prefs = context.getSharedPreferences("tallarel_settings", Context.MODE_PRIVATE)
        return if (prefs.contains(KEY_TALLAREL_ID)) {
            prefs.getPreference(KEY_TALLAREL_ID, "")
        } else {
            // Created once as a random UUID with its four dashes removed, which leaves 32 hex
            // characters, and reused on every later call.
            UUID.randomUUID().toString()
                .replace("-", "")
                .also { prefs.putPreference<String>(KEY_TALLAREL_ID, it) }
        }
    }

    /**
     * The unchecked cast passes a Failure through under the list type. A Failure carries no data,
     * so nothing of the wrong type is read.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun loadCategories(
        category: TrackCategory?,
        sortOder: SortOrder,
        filter: String
    ): DataResult<List<TrackCategory>> = withContext(Dispatchers.IO) {
        // Loads the tree lazily on first use. A failure leaves it unset, so the next call tries
        // again.
        if (!this@TallarelTrackLoader::categoriesTree.isInitialized) {
            when (val result = loadCategoriesInternal()) {
                is DataResult.Failure<TreeNode<TrackCategory>> -> return@withContext result as DataResult<List<TrackCategory>>
                is DataResult.Success<TreeNode<TrackCategory>> -> categoriesTree = result.data
            }
        }
        // A null category skips the root and its direct children and returns the grandchildren.
        val currentLevelNode = if (category == null) {
            // load first categories level
            // Level -1 (root)
            //     -> Level 0
            //          -> Level 1 - this level we want to load
            categoriesTree
                .root
                .children
                .flatMap {
                    it.children
                }
        } else {
            // An unknown category gives null here, which becomes an empty success below.
            categoriesTree
                .find(category)
                ?.children
        }
        // Only titles matching the filter text through containsText are returned.
        DataResult.Success(currentLevelNode?.map { it.category }.orEmpty()
            .filter { it.title.containsText(filter) })
    }

    override fun release() {
        super.release()
    }

    override suspend fun loadTracks(
        category: TrackCategory?,
        type: SoundKind,
        sortOder: SortOrder,
        filter: String,
        offset: Int,
        limit: Int
    ): DataResult<List<AudioTrack2>> = withContext(Dispatchers.IO) {
        // A null category fails with NoData before the cache is touched.
        category ?: return@withContext DataResult.Failure(ErrorResult.NoData())
        // Next page, no loaded tracks or tracks cache is timed out
        if (offset > 0 || tracksCache[category].isNullOrEmpty()) {
            when (val generateTracksResult = loadTracksInternal(category)) {
                is DataResult.Failure<List<AudioTrack2>> -> return@withContext generateTracksResult
                is DataResult.Success<List<AudioTrack2>> -> tracksCache[category] =
                    generateTracksResult.data
            }
        }
        // Returns the whole cached list, filtered by title, rather than a slice.
        DataResult.Success(
            tracksCache[category]?.filter { it.title.containsText(filter) }.orEmpty()
        )
    }

    override fun addOnNewDataListener(listener: () -> Boolean) {
        super.addOnNewDataListener(listener)
    }

    /**
     * Always reports the source as available.
     */
    override fun isAvailable(): Boolean = true
}
