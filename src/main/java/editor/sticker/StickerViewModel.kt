/*
 * Loads stickers page by page on the IO dispatcher and posts them to items, with a loading
 * placeholder at the end while a request runs. Each load keeps the list it began from: a page
 * replaces the placeholder, while an error or empty page removes it and posts to stickerResult.
 * The loading flag and pageInfo are shared by all loads.
 */
package editor.sticker

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.editor3.PaginationResult
import app.editor3.Sticker
import app.editor3.StickerBundle
import app.editor4.TrackVolumeViewModel
import app.effects2.CoroutineDispatchers
import app.json.PlayerError
import app.json.StickerLoader
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StickerViewModel(
    private val stickerLoader: StickerLoader,
    private val taskDelayMs: Long
) : TrackVolumeViewModel() {

    /**
     * Blocks overlapping load-more calls and is cleared once a response or error is handled.
     */
    private var loading = false
    private var pageInfo: PaginationResult? = null

    val stickerResult = MutableLiveData<PlayerError>()
    val items = MutableLiveData<List<StickerState>>()

    init {
        loadStickers()
    }

    /**
     * Offset 0 starts over: it cancels coroutines in viewModelScope and begins from an empty list,
     * while other offsets are dropped during a load.
     */
    fun loadStickers(query: String = "", loadMoreOffset: Int = 0) {
        if (loadMoreOffset == 0) {
            viewModelScope.coroutineContext.cancelChildren()
        } else if (loading) {
            return
        }
        loading = true

        val currentList = if (loadMoreOffset == 0) {
            emptyList()
        } else {
            items.value ?: emptyList()
        }
        // StickerState equality keeps the list to at most one placeholder.
        if (!currentList.contains(StickerState.StickerLoading)) {
            items.postValue(currentList + StickerState.StickerLoading)
        }

        viewModelScope.launch {
            try {
                val stickers = withContext(CoroutineDispatchers.io) {
                    stickerLoader.load(query, loadMoreOffset)
                }
                handleResponse(stickers, currentList)
            } catch (e: PlayerError) {
                // Waits taskDelayMs before reporting the failure.
                delay(taskDelayMs)
                finishLoading(e, currentList)
            }
        }
    }

    fun loadMoreIfNeeded(query: String, loadedCount: Int) {
        // Example: offset 20, count 20, total 100 and loadedCount 35 give 45 > 40 and 40 < 100, so
        // offset 40 loads; with no pageInfo, nothing loads.
        if (
            loadedCount + LOAD_OFFSET > (pageInfo?.run { offset + count } ?: 0) &&
            (pageInfo?.run { offset + count } ?: 0) < (pageInfo?.totalCount ?: 0)
        ) {
            loadStickers(query, (pageInfo?.run { offset + count } ?: 0))
        }
    }

    private fun handleResponse(stickerBundle: StickerBundle, currentList: List<StickerState>) {
        // An empty page is reported as CancelledError.
        if (stickerBundle.stickers.isEmpty()) {
            finishLoading(PlayerError.CancelledError, currentList)
            return
        }

        // The list the load began from: a new search's answer does not join the previous results.
        val currentStickers = currentList
        pageInfo = stickerBundle.pagination
        val newStickers = currentStickers - StickerState.StickerLoading +
                stickerBundle.stickers.toStickerItems()
        items.postValue(newStickers)
        loading = false
    }

    private fun List<Sticker>.toStickerItems() =
        map { StickerState.StickerSuccess(it) }

    private fun finishLoading(error: PlayerError?, currentList: List<StickerState>) {
        // The list the load began from, as in handleResponse.
        val currentStickers = currentList
        val newStickers = currentStickers - StickerState.StickerLoading
        items.postValue(newStickers)

        // Posts TimeoutError when entries remain, otherwise the caught error.
        stickerResult.postValue(if (newStickers.isNotEmpty()) {
            PlayerError.TimeoutError
        } else {
            error
        })

        loading = false
    }

    companion object {
        /**
         * Margin of items before the end of the loaded pages at which the next page is requested.
         */
        const val LOAD_OFFSET = 10
    }
}
