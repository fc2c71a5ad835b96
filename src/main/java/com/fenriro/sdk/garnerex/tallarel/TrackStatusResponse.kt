/*
 * Two response models of the same shape, each holding data or error, where data holds a list of
 * track tasks.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json

internal data class TrackStatusResponse(
    @Json(name = "data") val data: TasksData?,
    @Json(name = "error") val error: Error?
)

internal data class RequestTrackResponse(
    @Json(name = "data") val data: TasksData?,
    @Json(name = "error") val error: Error?
)

internal data class TasksData(
    @Json(name = "tasks") val tasks: List<TrackTask>
)
