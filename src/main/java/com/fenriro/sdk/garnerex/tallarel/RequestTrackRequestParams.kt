/*
 * A JSON request body whose method defaults to RequestTrack, carrying its params alongside.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json

internal data class RequestTrackRequestParams(
    @Json(name = "method") val method: String = "RequestTrack",
    @Json(name = "params") val params: RequestTrackParams
)

/**
 * Every value is a string, even duration and amount; playlistIndex maps to playlist and
 * numberOfTracks maps to amount.
 */
internal data class RequestTrackParams(
    @Json(name = "pat") val tallarelPAT: String,
    @Json(name = "playlist") val playlistIndex: String,
    @Json(name = "duration") val duration: String,
    @Json(name = "format") val format: String,
    @Json(name = "intensity") val intencity: String,
    @Json(name = "bitrate") val bitrate: String,
    @Json(name = "amount") val numberOfTracks: String
)
