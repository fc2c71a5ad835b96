/*
 * Declares the Retrofit endpoint that searches GIF stickers, and the Moshi-mapped shape of its
 * reply.
 */
package app.giphy

import com.fenriro.sdk.veui.data.stickers.StickerGifDTO
import com.fenriro.sdk.veui.data.stickers.StickerPaginationDTO
import com.squareup.moshi.Json
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The search of the GIF sticker catalogue.
 */
interface GiphyApi {
    /**
     * The path is relative to the Retrofit base URL; all five parameters go into the query string.
     */
    @GET("v1/stickers/search")
    suspend fun search(
        @Query("api_key") apiKey: String,
        @Query("q") query: String,
        @Query("offset") offset: Int,
        @Query("rating") rating: String,
        @Query("limit") limit: Int,
    ): GiphyStickersResponse
}

/**
 * Both fields are non-null, so a reply missing either one fails to parse.
 */
data class GiphyStickersResponse(
    @Json(name = "data") val data: List<StickerGifDTO>,
    @Json(name = "pagination") val pagination: StickerPaginationDTO,
)
