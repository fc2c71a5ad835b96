package com.fenriro.sdk.garnerex.tallarel

data class TrackTask(
    val taskId: String,
    val statusCode: Int,
    val statusName: String,
    val url: String
)
