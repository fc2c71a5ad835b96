/*
 * Maps a point between two sizes' coordinate spaces, overwriting and returning the given PointF.
 */
package app.camera

import android.graphics.PointF
import android.util.Size

private fun Size.scalePoint(value: PointF, dst: Size): PointF {
    value.set(value.x * dst.width / width, value.y * dst.height / height)
    return value
}

internal fun scale(size: Size, point: PointF, dst: Size): PointF {
    return size.scalePoint(point, dst)
}
