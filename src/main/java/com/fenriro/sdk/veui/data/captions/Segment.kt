/*
 * One timed caption word; the JSON keys start and end map to startMs and endMs.
 */
package com.fenriro.sdk.veui.data.captions

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Segment(
    @Json(name = "start") val startMs: Long,
    @Json(name = "end") val endMs: Long,
    @Json(name = "word") val word: String
)
