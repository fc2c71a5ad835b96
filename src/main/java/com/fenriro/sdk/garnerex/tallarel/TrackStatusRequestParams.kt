/*
 * A JSON request body whose method defaults to TrackStatus, carrying only the pat param.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json

internal data class TrackStatusRequestParams(
    @Json(name = "method") val method: String = "TrackStatus",
    @Json(name = "params") val params: BaseParams
)
