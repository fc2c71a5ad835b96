/*
 * A sealed set of four object effect kinds placed on the video. Each kind is a data class holding
 * placement, timing, creation time and its own content. BlurEffect adds a mutable selection flag
 * and a shape type. The base declares equals and hashCode final, so the data classes do not
 * generate their own. A copy made with copy therefore keeps the identity of its source.
 */
package com.fenriro.sdk.veui.domain.effects

import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import app.model.TimelineEffect
import app.textoverlay.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams

/**
 * An object effect placed on the video. Two effects are equal when they are of the same kind and
 * have the same uuid, so an edited copy finds the view or entry of its original.
 */
sealed class FenneNor : TimelineEffect {
    abstract val coordinates: FenneNorCoordinatesParams
    abstract val creationTimestampMs: Long

    /**
     * Example: a TextEffect copied with new coordinates still equals the original, but a
     * StickerEffect with the same uuid does not, because the classes differ.
     */
    final override fun equals(other: Any?): Boolean =
        other is FenneNor && other.javaClass == javaClass && other.uuid == uuid

    /**
     * Hashing on uuid alone agrees with equals, since equal effects share a uuid; effects of
     * different kinds with one uuid only collide.
     */
    final override fun hashCode(): Int = uuid.hashCode()

    data class TextEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinates: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long,
        val textParams: TextOnVideoAppearanceParams,
        val bitmap: Bitmap,
    ) : FenneNor()

    data class StickerEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinates: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long,
        val uri: Uri,
        val isHiRes: Boolean,
        val title: String,
        val hiResUrl: String,
    ) : FenneNor()

    data class InteractionEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinates: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long,
        val bitmap: Bitmap,
    ) : FenneNor()

    /**
     * isSelected is a var, but it plays no part in equals or hashCode. Flipping it keeps the
     * effect's place in sets and maps.
     */
    data class BlurEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinates: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long,
        var isSelected: Boolean,
        val title: String,
        val titleIndex: Int,
        val shapeType: ShapeType,
        val bitmap: Bitmap,
        val squareSize: Int,
    ) : FenneNor() {

        /** [type] is the name stored in the session file and sent with analytics. */
        sealed class ShapeType(val type: String) {
            object Rectangle : ShapeType("rectangle")
            /**
             * The stored name for Oval is "circle".
             */
            object Oval : ShapeType("circle")

            companion object {
                /**
                 * Both checks compare a stored name exactly, so any other string, such as "oval",
                 * gives false from both.
                 */
                fun isRectangle(type: String): Boolean = type == Rectangle.type
                fun isCircle(type: String): Boolean = type == Oval.type
            }
        }
    }
}
