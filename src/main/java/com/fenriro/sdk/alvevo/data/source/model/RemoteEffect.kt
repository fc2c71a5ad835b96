package com.fenriro.sdk.alvevo.data.source.model

/**
 * An AR effect as the effects catalogue server lists it.
 */
data class RemoteEffect(
    val name: String,
    val effectUrl: String,
    val transformation: String?,
    val previewUrl: String?,
)
