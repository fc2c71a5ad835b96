/*
 * Request envelope for GetPlayMusic; method has a default, so callers supply only params.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class GetPlayMusicRequestParams(
    @Json(name = "method") val method: String = "GetPlayMusic",
    @Json(name = "params") val params: BaseParams
)
