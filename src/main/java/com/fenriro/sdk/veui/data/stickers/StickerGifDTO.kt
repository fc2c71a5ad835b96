/*
 * Models one sticker GIF: its id, its title and an images block. The preview entry (JSON key
 * fixed_height_small), the original entry and each entry's url may all be absent.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StickerGifDTO(
    @Json(name = "id") val id: String,
    @Json(name = "images") val images: Images,
    @Json(name = "title") val title: String
) {

    @JsonClass(generateAdapter = true)
    data class Images(
        @Json(name = "fixed_height_small") val preview: GifData?,
        @Json(name = "original") val original: GifData?
    )

    @JsonClass(generateAdapter = true)
    data class GifData(
        @Json(name = "url") val url: String?,
    )
}
