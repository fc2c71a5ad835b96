/*
 * Draws a horizontal strip of bitmap thumbnails, each center-cropped into an equal-width cell and
 * clipped to a rounded rectangle. Cell height follows the view height. Cell width comes from the
 * callback's aspect ratio, or 1.25 when there is no callback or the ratio is not finite, and the
 * resulting sizes are reported back on every size change. setThumbs and setThumbsMeta apply at
 * once when the view is laid out and otherwise wait for the next layout pass. The meta gives the
 * last thumb of each group a fractional reminder width that pulls the following thumbs left over
 * it.
 */
package com.fenriro.sdk.veui.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.core.view.ViewCompat
import com.fenriro.sdk.ve.thumbs.ThumbsData
import kotlin.math.roundToInt

/**
 * View with a background bitmaps painted
 */
class ThumbnailsView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attr, defStyle) {

    /**
     * Drawn in place of null list entries; center-cropping a 1x1 bitmap simply stretches its
     * single pixel over the cell.
     */
    @SuppressLint("UseKtx")
    private val placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var thumbs: List<Bitmap?> = listOf()
    private var cornerRadius = 0f

    private var thumbWidth = 1
    private var thumbHeight = 1

    // state variables
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()
    private var clipPath = Path()
    /**
     * Keyed by the index of the last thumb in each meta group; an index with no entry counts as
     * 1.0, a full cell.
     */
    private val reminderParts = SparseArray<Double>()

    var viewCache = mutableMapOf<Int, View>()
    private var actionCallback: ActionCallback? = null

    private fun updateClipPath() {
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius, cornerRadius, Path.Direction.CW
        )
    }

    /**
     * Center-crops the bitmap to the cell's aspect ratio. For a 200x100 bitmap and a 125x100 cell,
     * wAlignedHeight is 62.5, so y is negative and coerced to 0. hAlignedWidth is 200, so x is
     * 37.5, and srcRect becomes (37, 0, 162, 100), which is 125 wide.
     */
    private fun updateSrcRect(bmp: Bitmap) {
        val imageHeight = bmp.height.toDouble()
        val imageWidth = bmp.width.toDouble()
        val viewHeight = thumbHeight.toDouble()
        val viewWidth = thumbWidth.toDouble()
        val wAlignedHeight = (viewWidth * imageHeight) / imageWidth
        val hAlignedWidth = (viewHeight * imageWidth) / imageHeight

        val y = ((imageHeight * (wAlignedHeight - viewHeight) / wAlignedHeight) / 2).coerceAtLeast(0.0)
        val x = ((imageWidth * (hAlignedWidth - viewWidth) / hAlignedWidth) / 2).coerceAtLeast(0.0)
        srcRect.set(x.toInt(), y.toInt(), (imageWidth - x).toInt(), (imageHeight - y).toInt())
    }

    fun getActionCallback(): ActionCallback? = actionCallback

    fun setActionCallback(callback: ActionCallback?) {
        actionCallback = callback
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        var startPos = 0
        var imageNum = 0
        thumbs.forEach { bitmap ->
            val image = bitmap ?: placeholderBitmap
            val left = thumbWidth * imageNum - startPos
            // The shift added here applies only to the thumbs after this one. With thumbWidth 100
            // and a reminder of 0.4 at index 2, startPos grows by 60, so thumb 3 starts at 240 and
            // overlaps the end of thumb 2.
            startPos += thumbWidth - (thumbWidth * (reminderParts.get(imageNum) ?: 1.0)).roundToInt()
            val right = left + thumbWidth
            imageNum += 1
            // Cells lying wholly left of 0 or right of the view width are not drawn, but they
            // still advance the offsets above.
            if (right <= 0 || left >= width) {
                return@forEach
            }
            dstRect.set(left, 0, right, thumbHeight)
            updateSrcRect(image)
            canvas.drawBitmap(
                image, srcRect, dstRect, paint
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        thumbHeight = h
        // With h = 80 and no callback, the cell is 100 wide; a 1000-pixel-wide view then reports
        // numPerScreen 10.0.
        thumbWidth = ((actionCallback?.getAspectRatio()?.takeIf { it.isFinite() } ?: 1.25f) * thumbHeight).roundToInt()
        actionCallback?.onParamsChanged(ThumbParams(thumbWidth, thumbHeight, w.toDouble() / thumbWidth))
        updateClipPath()
    }

    fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
        updateClipPath()
        invalidate()
    }

    fun setThumbs(newThumbs: List<Bitmap?>) {
        // Before layout, the new list is held by a listener that removes itself on the first
        // layout change, so it applies once. Each pending call registers its own listener.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            thumbs = newThumbs
            invalidate()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    thumbs = newThumbs
                    invalidate()
                }
            })
        }
    }

    fun setThumbsMeta(thumbsMeta: ThumbsData.ThumbsMeta) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            reminderParts.clear()
            var num = 0
            thumbsMeta.items.forEach {
                num += it.count
                // Item counts of 3 and 2 store reminders at indices 2 and 4, the last thumb of
                // each group.
                reminderParts.put(num - 1, it.reminderPart)
            }
            invalidate()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    reminderParts.clear()
                    var num = 0
                    thumbsMeta.items.forEach {
                        num += it.count
                        reminderParts.put(num - 1, it.reminderPart)
                    }
                    invalidate()
                }
            })
        }
    }

    /**
     * Supplies the cell aspect ratio and receives the cell sizes computed in onSizeChanged.
     */
    interface ActionCallback {
        fun onParamsChanged(params: ThumbParams)
        fun getAspectRatio(): Float
    }

    data class ThumbParams(
        val imageWidth: Int,
        val imageHeight: Int,
        val numPerScreen: Double
    )
}
