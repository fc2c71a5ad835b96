package com.fenriro.sdk.alvevo.data.source.model

/**
 * An AR effect of the catalogue: a mask (type 1001) or a colour filter (1000), on the device or
 * at a network address until downloaded.
 */
data class ArEffect(
    val id: Int = 0,
    val name: String = "",
    val uri: String = "",
    val preview: String = "",
    val transformation: String? = null,
    val isDownloaded: Boolean = false,
    val typeId: Int = 0,
    val previewUrl: String = "",
)
