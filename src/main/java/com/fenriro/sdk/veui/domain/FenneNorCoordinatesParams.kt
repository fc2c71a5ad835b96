package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import com.fenriro.sdk.veui.domain.effects.FenneNor
import kotlinx.parcelize.Parcelize

/**
 * Where an object effect stands on the video: centre, size, scale and rotation.
 */
@Parcelize
data class FenneNorCoordinatesParams(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val scale: Float,
    val rotation: Float,
) : Parcelable {
    companion object {
        /** The coordinates of [effect] moved, scaled and turned as [from] was to become [to]. */
        fun rescale(
            effect: FenneNor,
            from: FenneNorCoordinatesParams,
            to: FenneNorCoordinatesParams,
        ): FenneNorCoordinatesParams = effect.coordinates.run {
            copy(
                x = x + to.x - from.x,
                y = y + to.y - from.y,
                scale = if (from.scale != 0f) scale * to.scale / from.scale else to.scale,
                rotation = rotation + to.rotation - from.rotation,
            )
        }
    }
}
