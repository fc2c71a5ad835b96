/*
 * Draws a horizontally scrollable row of equal-width thumbnail cells inside a rounded clip, with
 * each bitmap center-cropped and rotated by thumbsRotation. onSizeChanged derives the cell width
 * from the height and the ScaleProvider, then builds the clip path and image bounds. onDraw reads
 * offset and imageScaleFactor to place each cell. The shared rects and matrix are reused for every
 * cell, so each draw step overwrites them in a fixed order.
 */
package app.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.ui2.toPx
import com.fenriro.sdk.core.Rotation
import kotlin.math.roundToInt

class ThumbnailStripView constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    interface ScaleProvider {
        fun getScale(): Float
    }

    var actionCallback: ScaleProvider? = null
    private var thumbWidth = 0
    private var thumbs: List<Bitmap?> = listOf()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val cellRect: RectF = RectF()
    private val rotatedCellRect: RectF = RectF()
    private val bitmapRect: Rect = Rect()
    private val rotationMatrix = Matrix()
    private val imageBounds = RectF()

    /**
     * Horizontal scroll of the scaled strip in pixels; setting it alone does not redraw.
     */
    var offset = 0.0
    var cornerRadius = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val clipPath = Path()

    var thumbsRotation = Rotation.ROTATION_0
        set(value) {
            field = value
            updateImageBounds(value)
            invalidate()
        }

    // applied to the thumb width in onDraw
    var imageScaleFactor = 1.0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var bgColor: Int = Color.WHITE
        set(value) {
            if (field == value) return
            field = value
            bgPaint.color = value
            invalidate()
        }

    private val bgPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /**
     * Drawn only when neither a cell's slot nor the last list entry holds a bitmap.
     */
    private val placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    private fun Canvas.transformCanvas() {
        val cx = cellRect.centerX()
        val cy = cellRect.centerY()
        clipRect(cellRect)
        rotate(thumbsRotation.angle.toFloat(), cx, cy)
        // Both factors are 1 at 0 or 180 degrees. At 90 or 270 both equal thumbWidth / height, for
        // example 125 / 100 = 1.25, which enlarges the drawing about the cell center; anything
        // outside the cell is cut off by the clipRect above.
        scale(thumbWidth / imageBounds.width(), imageBounds.height() / getImageHeight(), cx, cy)
    }

    private fun RectF.rotate(angle: Int) {
        rotationMatrix.setRotate(angle.toFloat(), centerX(), centerY())
        rotationMatrix.mapRect(this)
    }

    private fun updateImageBounds(rotation: Rotation) {
        if (rotation.angle % 180 == 0) {
            imageBounds.set(0f, 0f, thumbWidth.toFloat(), getImageHeight().toFloat())
        } else {
            imageBounds.set(0f, 0f, getImageHeight().toFloat(), thumbWidth.toFloat())
        }
    }

    /**
     * Writes a centered source crop matching the cell's aspect ratio into the shared bitmapRect.
     * For example, a 200x100 bitmap in a 125x100 cell gives resizedWidth 200 and xOffset (200 -
     * 125) / 200 * 200 / 2 = 37.5; yOffset clamps to 0, so the crop is (37, 0, 162, 100).
     */
    private fun Bitmap.computeCropRect() {
        val bitmapHeight = height.toDouble()
        val bitmapWidth = width.toDouble()
        val imageHeight = getImageHeight().toDouble()
        val thumbWidth = thumbWidth.toDouble()

        val resizedHeight = bitmapHeight * thumbWidth / bitmapWidth          // thumb ImageView height after applying `match_parent` and `crop` options
        val resizedWidth = bitmapWidth * imageHeight / bitmapHeight          // thumb ImageView width after applying `match_parent` and `crop` options

        // crop evenly from both sides so that the bitmap covers the cell
        val yOffset = ((resizedHeight - imageHeight) / resizedHeight * bitmapHeight / 2).coerceAtLeast(0.0)
        val xOffset = ((resizedWidth - thumbWidth) / resizedWidth * bitmapWidth / 2).coerceAtLeast(0.0)

        bitmapRect.set(
            xOffset.toInt(),
            yOffset.toInt(),
            (bitmapWidth - xOffset).toInt(),
            (bitmapHeight - yOffset).toInt()
        )
    }

    private fun getImageHeight(): Int = height

    override fun onDraw(canvas: Canvas) {
        // Fills the rounded area with the background, which shows through transparent pixels,
        // including the empty placeholder.
        canvas.clipPath(clipPath)
        canvas.drawPath(clipPath, bgPaint)
        val scaledThumbWidth = thumbWidth * imageScaleFactor
        // For example, with thumbWidth 100, scale 1 and offset 250, startIdx is 2 and the canvas
        // shifts by -50, so cell 2 spans -50 to 50 on screen.
        val startIdx = (offset / scaledThumbWidth).toInt()
        canvas.translate((startIdx * scaledThumbWidth - offset).toFloat(), 0f)
        // Begins one cell before startIdx, but never below 0, and runs to the end of the list; the
        // clip discards cells outside the view.
        for (i in (startIdx - 1).coerceAtLeast(0).until(thumbs.size)) {
            val left = (i - startIdx) * scaledThumbWidth
            cellRect.set(
                left.toFloat(),
                0f,
                (left + scaledThumbWidth).toFloat(),
                getImageHeight().toFloat()
            )
            val saveCount = canvas.save()
            try {
                val bitmap = thumbs[i] ?: thumbs.lastOrNull() ?: placeholderBitmap
                bitmap.computeCropRect()
                // Order matters here: the crop must exist before bitmapRect is rotated. cellRect
                // is set again on every pass because rotate changes it in place.
                canvas.transformCanvas()
                cellRect.rotate(thumbsRotation.angle)
                rotatedCellRect.set(bitmapRect)
                rotatedCellRect.rotate(thumbsRotation.angle)
                rotatedCellRect.roundOut(bitmapRect)
                canvas.drawBitmap(bitmap, bitmapRect, cellRect, paint)
            } finally {
                // Undoes this cell's clip and transforms so they do not pile up on the next cell.
                canvas.restoreToCount(saveCount)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The cell width is the height times the provider's scale, or times 1.25 with no provider;
        // for example, a height of 80 gives 100.
        val scale = actionCallback?.getScale() ?: 1.25f
        thumbWidth = (h * scale).roundToInt()
        updateImageBounds(thumbsRotation)
        // The path takes cornerRadius as it is now; a later radius change only invalidates and
        // keeps this path until the next size change.
        clipPath.reset()

        with(clipPath) {
            addRoundRect(
                1.toPx().toFloat(),
                0f,
                (width - 1.toPx()).toFloat(),
                height.toFloat(),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
        }
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        this.thumbs = thumbs
        invalidate()
    }

    companion object
}
