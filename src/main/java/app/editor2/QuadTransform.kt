/*
 * Turns an axis-aligned rectangle into four corner points after a uniform scale and a rotation
 * about its center, then passes those points to the receiver's c method.
 */
package app.editor2

import android.graphics.Matrix
import com.fenriro.sdk.core.effects.n_2

fun n_2.setTransformedQuad(
    x : Float,
    y : Float,
    w: Float,
    h: Float,
    scale : Float,
    angle: Float,
    transformationMatrix : Matrix
) {
    // Rectangle corners, then scaled and rotated around the rectangle's center
    val quad = floatArrayOf(
        x, y,
        x+w, y,
        x, y+h,
        x+w, y+h
    )
    // The matrix is supplied by the caller and may hold earlier transforms, so it is reset first;
    // the post calls then apply the scale before the rotation.
    transformationMatrix.reset()
    transformationMatrix.postScale(scale, scale, x+w/2, y+h/2)
    transformationMatrix.postRotate(angle, x+w/2, y+h/2)
    transformationMatrix.mapPoints(quad)

    // Points go in the corner order of the array above: top-left, top-right, bottom-left,
    // bottom-right, each after mapping.
    this.c(
        quad[0], quad[1],
        quad[2], quad[3],
        quad[4], quad[5],
        quad[6], quad[7]
    )
}
