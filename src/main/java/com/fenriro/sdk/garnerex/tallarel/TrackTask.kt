/*
 * A task status entry with a generated Moshi adapter; its JSON keys are the property names.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackTask(
    val taskId: String,
    val statusCode: Int,
    val statusName: String,
    val url: String
)
