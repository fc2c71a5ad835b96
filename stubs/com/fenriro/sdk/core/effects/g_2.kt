// Stand-in for the engine SDK's effect list entry (an effect tile): name, kind, source, preview, provider, colour.
package com.fenriro.sdk.core.effects

import android.net.Uri

data class g_2(
    val id: String,
    val type: Int,
    val uri: Uri? = null,
    val preview: Uri? = null,
    val icon: Uri? = null,
    val provider: i_2<*>? = null,
    val colorIndex: Int = 0,
    val isDownloading: Boolean = false
) {
    constructor(name: String, id: Int, icon: Uri, activator: i_2<*>? = null, colorResource: Int = 0) :
        this(name, id, null, null, icon, activator, colorResource)

    /** A mask's colour is picked from its name; the other tiles name a colour resource. */
    val color: Int? get() = colorIndex.takeIf { type == 1001 }
    val colorRes: Int? get() = colorIndex.takeIf { it != 0 && type != 1001 }

    fun d(): String = id
    fun e(): Uri? = preview ?: icon
    fun f(): i_2<*>? = provider
    fun g(): Uri? = uri
    fun h(): Int = type
    fun i(): Boolean = isDownloading
    /** The effect is on the device (not a remote address). */
    fun j(): Boolean = uri != null && uri.scheme != "http" && uri.scheme != "https"

    fun title(): String = id
    fun isDisabled(): Boolean = isDownloading
    /** Visual (2001), time (2002) and masks on the device (1001) apply while pressed; the others are picked by a tap. */
    fun isActionable(): Boolean = type == 2001 || type == 2002 || type == 1001 && j()
}

typealias SurfaceRenderer = g_2
typealias EffectItem = g_2
