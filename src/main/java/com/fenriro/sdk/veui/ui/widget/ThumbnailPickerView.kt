/*
 * Draws a row of video thumbnails clipped to a rounded strip, with a draggable handle over them.
 * onSizeChanged derives the 16:9 slot width from the view height and reports, through
 * ActionCallback, how many slots fill the width. setThumbs supplies the bitmaps. setThumbsMeta
 * supplies the duration and the partial widths of the last slot in each group. Touches move the
 * handle, and the handle's offset is turned into a time position that is sent to the callback.
 */
package com.fenriro.sdk.veui.ui.widget

import a7.R.drawable as AppResources
import a7.R.dimen as DimenRes
import a7.R.styleable as Styleable
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import com.fenriro.sdk.ve.thumbs.ThumbsData
import kotlin.math.roundToInt
import app.ui2.TimeUtils

class ThumbnailPickerView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : View(context, attr, defStyle) {

    /**
     * Drawn, stretched, in any slot whose bitmap is still null; a new bitmap starts fully
     * transparent.
     */
    private val placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var thumbWidth: Int = 0
    private val thumbHeight: Int
    private var meta: ThumbsData.ThumbsMeta? = null
    private val handle: Drawable
    var actionCallback: ActionCallback? = null

    private var offsetX = 0f
    private var maxOffsetX = 0f
    private var viewWidth = 0f
    private var thumbTop = 0
    /**
     * Holds half of the handle width, so a touch centres the handle under the finger.
     */
    private var handleWidth: Float = 0f

    private val cornerRadius: Float

    private var thumbs: List<Bitmap?> = emptyList()
    /**
     * Keyed by the index of the last thumbnail in each meta group. The value is the fraction of
     * that slot left visible, and indices with no entry count as 1.0.
     */
    private val reminderParts: SparseArray<Double> = SparseArray()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val srcRect = Rect()
    private val dstRect = Rect()

    private val clipPath = Path()

    init {
        val attributes = context.obtainStyledAttributes(attr, Styleable.ThumbnailPickerView)
        thumbHeight = attributes.getDimensionPixelSize(
            Styleable.ThumbnailPickerView_thumbHeight,
            context.resources.getDimensionPixelSize(DimenRes.defaultThumbHeight)
        )
        handle = attributes.getDrawable(Styleable.ThumbnailPickerView_handle)
            ?: resources.getDrawable(AppResources.defaultHandle, context.theme)
        cornerRadius = attributes.getDimension(Styleable.ThumbnailPickerView_cornerRadius, 0f)
        attributes.recycle()
    }

    private fun notifyPositionChanged() {
        val visibleCount = meta ?: return
        // The handle's fraction of the view width is scaled by the duration. For example, offsetX
        // 270 on a 1080 px view with duration 20000 gives 0.25 × 20000 = 5000 ms.
        val relativePosition = offsetX / viewWidth
        val positionInThumbs = (relativePosition.toDouble() * visibleCount.duration).roundToInt()
        actionCallback?.onPositionChanged(positionInThumbs.toLong())
    }

    /**
     * Reruns the size computation with the current dimensions, so the slot count is reported
     * again; it does not redraw.
     */
    fun refresh() {
        onSizeChanged(width, height, width, height)
    }

    fun setThumbs(thumbs: List<Bitmap?>) {
        this.thumbs = thumbs
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The clip ends at thumbs.size × thumbWidth and ignores the widths removed by partial
        // slots.
        clipPath.apply {
            reset()
            addRoundRect(
                0f,
                thumbTop.toFloat(),
                (thumbs.size * thumbWidth).toFloat(),
                thumbTop.toFloat() + thumbHeight,
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
        }

        val restoreCount = canvas.save()
        try {
            canvas.clipPath(clipPath)
            // Total pixels that earlier partial slots have taken off, so each later slot is
            // shifted left by this much.
            var saved = 0
            for ((i, bitmap) in thumbs.withIndex()) {
                val bmp = bitmap ?: placeholderBitmap

                val orig = i * thumbWidth

                val start = orig - saved

                val coef = reminderParts[i] ?: 1.0
                // For example, with thumbWidth 100 and a reminder of 0.4 at index 2, saved becomes
                // 60. Slot 3 then starts at 300 − 60 = 240 and covers all but 40 px of slot 2.
                saved += (thumbWidth * (1 - coef)).roundToInt()

                val end = start + thumbWidth

                if (end <= 0) continue // skip not visible thumb
                if (start >= viewWidth) continue // skip not visible thumb

                // srcRect is the slot on the canvas, and dstRect is the part of the bitmap that is
                // read; drawBitmap below takes them in that swapped order.
                srcRect.set(start, thumbTop, end, thumbTop + thumbHeight)

                // crop the bitmap so that it fills the slot keeping its aspect ratio
                val srcHeight = bmp.height.toDouble() * srcRect.width() / bmp.width
                // For example, a 400×300 bitmap in a 160×90 slot gives srcHeight 120 and dy 37.5,
                // so bitmap rows 37 to 262 are drawn. dx is negative and clamps to 0, so the full
                // width is kept.
                val srcWidth = bmp.width.toDouble() * srcRect.height() / bmp.height

                val dy = (srcHeight - srcRect.height()) / srcHeight * bmp.height / 2
                val safeDy = maxOf(dy, 0.0)

                val dx = (srcWidth - srcRect.width()) / srcWidth * bmp.width / 2
                val safeDx = maxOf(dx, 0.0)

                dstRect.set(
                    safeDx.toInt(),
                    safeDy.toInt(),
                    (bmp.width - safeDx).toInt(),
                    (bmp.height - safeDy).toInt()
                )
                canvas.drawBitmap(bmp, dstRect, srcRect, paint)
            }

            // The handle is drawn only while the view is enabled, shifted right by offsetX.
            if (isEnabled) {
                val restoreCountHandle = canvas.save()
                canvas.translate(offsetX, 0f)
                handle.draw(canvas)
                canvas.restoreToCount(restoreCountHandle)
            }
        } finally {
            canvas.restoreToCount(restoreCount)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The width is kept at least 1 so the slot count below never divides by zero. For example,
        // h = 90 gives 160.
        thumbWidth = (h * THUMB_ASPECT_RATIO)
            .roundToInt()
            .coerceAtLeast(1)

        // A drawable with no intrinsic width is one slot wide. The handle always spans the full
        // view height.
        handle.setBounds(
            0,
            0,
            if (handle.intrinsicWidth == -1) thumbWidth else handle.intrinsicWidth,
            height
        )
        maxOffsetX = w.toFloat() - handle.bounds.width()
        viewWidth = w.toFloat()
        // Centres the strip vertically; the value is negative when thumbHeight is larger than the
        // view.
        thumbTop = (h - thumbHeight) / 2
        handleWidth = handle.bounds.width().toFloat() / 2

        // Rounds up so a partly filled last slot is counted. For example, w 1080 with thumbWidth
        // 160 gives 6 slots, 960 px < 1080, so 7.
        val thumbCount = (w / thumbWidth).let { count ->
            if (thumbWidth * count < w) {
                count + 1
            } else {
                count
            }
        }
        actionCallback?.onVisibleCountChanged(thumbCount)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, touches are still consumed but never move the handle.
        if (!isEnabled) {
            return true
        }

        offsetX = event.x - paddingLeft - handleWidth
        // Clamped in order: at most the start of the last thumbnail, then at least 0, then at most
        // the right edge for the handle. With no thumbnails, the first bound is negative and the
        // value ends at 0.
        offsetX = minOf(offsetX, ((thumbs.size - 1) * thumbWidth).toFloat())
        offsetX = maxOf(offsetX, 0f)
        offsetX = minOf(offsetX, maxOffsetX)

        // Every touch event, down, move and up alike, moves the handle and reports a position.
        notifyPositionChanged()
        invalidate()
        return true
    }

    fun setThumbsMeta(meta: ThumbsData.ThumbsMeta) {
        this.meta = meta
        reminderParts.clear()
        var endIndex = 0
        for (item in meta.items) {
            endIndex += item.count
            // Each group's reminder is stored at the cumulative index of its last item. For
            // example, counts 3 and 2 store entries at 2 and 4.
            reminderParts.put(endIndex - 1, item.reminder)
        }
        invalidate()
    }

    interface ActionCallback {
        fun onVisibleCountChanged(count: Int)
        fun onPositionChanged(position: Long)
    }

    companion object {
        private const val THUMB_ASPECT_RATIO = 1.7777778f
    }
}
