/*
 * Serves sticker pages and sticker files from the GIF catalogue through the shared GiphyConfig. A
 * page is one search call mapped into Sticker entries. A single sticker's file is found by
 * searching again for its name and downloading its original URL with the config's OkHttp client.
 * I/O and HTTP failures are rethrown as PlayerError.UnknownError.
 */
package app.giphy

import app.editor3.PaginationResult
import app.editor3.Sticker
import app.editor3.StickerBundle
import app.json.PlayerError
import app.json.StickerLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import retrofit2.HttpException
import java.io.File
import java.io.IOException

/**
 * Pages of the catalogue's stickers for a query, at the given content rating.
 */
class GiphyStickerLoader(
    private val config: GiphyConfig,
    private val rating: String,
) : StickerLoader {

    override suspend fun load(query: String, offset: Int): StickerBundle {
        val response = try {
            // Asks for PAGE_SIZE entries starting at offset, passed through unchanged.
            config.api.search(config.apiKey, query, offset, rating, PAGE_SIZE)
        } catch (e: IOException) {
            throw PlayerError.UnknownError
        } catch (e: HttpException) {
            throw PlayerError.UnknownError
        }
        return StickerBundle(
            stickers = response.data.map {
                // A missing preview or original image becomes an empty URL instead of dropping the
                // sticker.
                Sticker(it.id, it.images.preview?.url.orEmpty(), it.images.original?.url.orEmpty(), it.title)
            },
            pagination = response.pagination.let { PaginationResult(it.offset, it.totalCount, it.returnedCount) },
        )
    }

    /**
     * The original GIF of the sticker whose title (or id) is [name]; none found is a decode error
     * and [file] stays as it is.
     */
    override suspend fun load(file: File, name: String) = withContext(Dispatchers.IO) {
        // Both the search and the download run inside this try, so an IOException from either ends
        // as UnknownError.
        try {
            // Only the first page of results is searched for an exact title or id match, so a
            // sticker ranked beyond it is not found.
            val url = config.api.search(config.apiKey, name, 0, rating, PAGE_SIZE).data
                .firstOrNull { it.title == name || it.id == name }?.images?.original?.url ?: throw PlayerError.DecodeError
            config.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw PlayerError.UnknownError
                // The file is opened only after a successful response, so a failed request leaves
                // it untouched.
                file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            Unit
        } catch (e: IOException) {
            throw PlayerError.UnknownError
        } catch (e: HttpException) {
            throw PlayerError.UnknownError
        }
    }

    private companion object {
        const val PAGE_SIZE = 25
    }
}
