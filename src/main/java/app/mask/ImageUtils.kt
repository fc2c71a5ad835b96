/*
 * Draws a blur shape into an ARGB bitmap: white where the rectangle or oval lies, transparent
 * around it. createMaskBitmap allocates a bitmap and fills it through updateMaskBitmap, which can
 * also redraw an existing bitmap in place.
 */
package app.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor.BlurEffect.ShapeType

/**
 * Blur masks: opaque where the shape lies, transparent elsewhere.
 */
object ImageUtils {

    fun createMaskBitmap(
        width: Int,
        height: Int,
        coordinates: FenneNorCoordinatesParams,
        shapeType: ShapeType,
    ): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        updateMaskBitmap(it, coordinates, shapeType)
    }

    /** Clears [bitmap] and draws the shape at [coordinates], scaled and turned about its centre. */
    fun updateMaskBitmap(bitmap: Bitmap, coordinates: FenneNorCoordinatesParams, shapeType: ShapeType) {
        val canvas = Canvas(bitmap)
        // CLEAR wipes the previous mask to fully transparent, which drawing TRANSPARENT in the
        // default blend mode would not do.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val rect = coordinates.run { RectF(x, y, x + width, y + height) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.save()
        canvas.rotate(coordinates.rotation, rect.centerX(), rect.centerY())
        // Scaling about the centre keeps the shape centred: x 100, y 100, width 100, height 50 and
        // scale 2 cover 50 to 250 across and 75 to 175 down.
        canvas.scale(coordinates.scale, coordinates.scale, rect.centerX(), rect.centerY())
        when (shapeType) {
            ShapeType.Rectangle -> canvas.drawRect(rect, paint)
            ShapeType.Oval -> canvas.drawOval(rect, paint)
        }
        canvas.restore()
    }
}
