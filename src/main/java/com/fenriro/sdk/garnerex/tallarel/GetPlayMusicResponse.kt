/*
 * A Moshi model of a response where data or error may be null. Data nests categories, each holding
 * groups, each holding channels, and each level has an id and a name.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json

internal data class GetPlayMusicResponse(
    @Json(name = "data") val data: Data?,
    @Json(name = "error") val error: Error?
) {
    internal data class Data(@Json(name = "categories") val categories: List<Category>)

    internal data class Category(
        @Json(name = "id") val id: Int,
        @Json(name = "name") val name: String,
        @Json(name = "groups") val groups: List<Group>
    )

    internal data class Group(
        @Json(name = "id") val id: Int,
        @Json(name = "name") val name: String,
        @Json(name = "channels") val channels: List<Channel>
    )

    internal data class Channel(
        @Json(name = "id") val id: Int,
        @Json(name = "name") val name: String
    )
}
