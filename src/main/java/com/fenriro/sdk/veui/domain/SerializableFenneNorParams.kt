/*
 * Stored forms of three object effect kinds: text, sticker and blur. The sealed base gives every
 * kind its uuid, placement, timeline position, creation time and order. Code reading one can
 * branch with when over the three subclasses. Each kind keeps only plain data, such as uris and
 * strings, with no bitmaps or shape objects.
 */
package com.fenriro.sdk.veui.domain

import android.net.Uri
import android.os.ParcelUuid
import app.textoverlay.TextOnVideoAppearanceParams

/**
 * The stored form of an object effect, as FenneNorJsonMapper writes and reads it.
 */
sealed class SerializableFenneNorParams : SerializableEffectParams {
    abstract val uuid: ParcelUuid
    abstract val coordinates: FenneNorCoordinatesParams
    /**
     * Where the effect starts on the timeline, in milliseconds; effectDurationMs is its length
     * from there.
     */
    abstract val startOnTimelineMs: Long
    abstract val effectDurationMs: Long
    abstract val timelineIndex: Int
    abstract val creationTimestampMs: Long

    /**
     * Text keeps a uri to its rendered bitmap, not the bitmap itself, and its appearance params.
     */
    data class Text(
        override val uuid: ParcelUuid,
        override val coordinates: FenneNorCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val bitmapUri: Uri,
        val textParams: TextOnVideoAppearanceParams,
    ) : SerializableFenneNorParams()

    data class Sticker(
        override val uuid: ParcelUuid,
        override val coordinates: FenneNorCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val uri: Uri,
        val title: String,
        val isHiRes: Boolean,
        val hiResUrl: String,
    ) : SerializableFenneNorParams()

    /**
     * Blur stores its shape as the plain string type. FenneNor.BlurEffect.ShapeType.isRectangle
     * and isCircle match such a string against "rectangle" and "circle".
     */
    data class Blur(
        override val uuid: ParcelUuid,
        override val coordinates: FenneNorCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val title: String,
        val titleIndex: Int,
        val type: String,
        val bitmapUri: Uri,
        val squareSize: Int,
    ) : SerializableFenneNorParams()
}
