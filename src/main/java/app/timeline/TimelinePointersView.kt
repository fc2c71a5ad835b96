/*
 * Lays out a content view between two pointer handles in a horizontal row and records, in this
 * view's effectDragMode tag, which child was touched last. The pointers stay invisible but keep
 * their space until the view is selected, and touches that land on a hidden pointer are dropped. X
 * coordinates are shifted by the left pointer's width, so setX and getX refer to the content's
 * left edge rather than the row's.
 */
package app.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineEffectsContainerView.DragPart

/**
 * A view displaying the content view between a left and a right pointer.
 */
@SuppressLint("ViewConstructor")
internal class TimelinePointersView(
    @DrawableRes val leftPointerDrawableResId: Int,
    @DrawableRes val rightPointerDrawableResId: Int,
    val contentView: View,
    context: Context
) : LinearLayout(context) {
    /**
     * Built during property initialization, so contentView must already have layout params; their
     * height becomes the pointer height.
     */
    val leftPointer: View = ImageView(context).also {
        configurePointer(it, DragPart.LEFT_POINTER)
    }
    private val rightPointer: View = ImageView(context).also {
        configurePointer(it, DragPart.RIGHT_POINTER)
    }
    /**
     * Copies the touched child's drag part onto this view. A down on either pointer also fires
     * this view's long click.
     */
    private val touchListener = View.OnTouchListener { v, event ->
        val dragPart = v.effectDragMode
        effectDragMode = dragPart

        if (event.actionMasked == MotionEvent.ACTION_DOWN && (v === leftPointer || v === rightPointer)) {
            performLongClick()
        }
        // The listener should ignore this event, so return false here.
        false
    }

    private val leftHitRect = Rect()
    private val rightHitRect = Rect()

    init {
        orientation = HORIZONTAL
        contentView.effectDragMode = DragPart.EFFECT
        addView(leftPointer)
        addView(contentView, contentView.layoutParams)
        addView(rightPointer)

        setPointersVisibility(false)

        // Each touched child sets its drag part as the drag mode of this view.
        children.forEach { view ->
            view.setOnTouchListener(touchListener)
        }

    }

    /**
     * Each pointer is twice its drawable's intrinsic width. The matrix fits the drawable into that
     * box with its aspect kept, aligned right for the left pointer and left for the right one, so
     * both sit against the content.
     */
    private fun configurePointer(pointerView: ImageView, dragPart: DragPart) {
        val drawableRes = when (dragPart) {
            DragPart.LEFT_POINTER -> leftPointerDrawableResId
            DragPart.RIGHT_POINTER -> rightPointerDrawableResId
            else -> throw IllegalArgumentException("Not supported type")
        }
        val drawable = requireNotNull(ContextCompat.getDrawable(pointerView.context, drawableRes))
        val height = contentView.layoutParams.height
        pointerView.layoutParams = LinearLayout.LayoutParams(drawable.intrinsicWidth * 2, height)
        val bitmapRect = Rect(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val source = RectF(bitmapRect)
        val destination = RectF(0f, 0f, drawable.intrinsicWidth * 2f, height.toFloat())
        pointerView.scaleType = ImageView.ScaleType.MATRIX
        val scale = when (dragPart) {
            DragPart.LEFT_POINTER -> Matrix.ScaleToFit.END
            DragPart.RIGHT_POINTER -> Matrix.ScaleToFit.START
            else -> throw IllegalArgumentException("Not supported type")
        }
        val matrix = Matrix()
        matrix.setRectToRect(source, destination, scale)
        pointerView.imageMatrix = matrix
        pointerView.setImageDrawable(drawable)
        pointerView.effectDragMode = dragPart
    }

    /**
     * Child 0 is the left pointer, whose width stays 0 until it is laid out.
     */
    private fun getPointerWidth(): Int = getChildAt(0).width

    private fun setPointersVisibility(isVisible: Boolean) {
        // Invisible rather than gone, so the row width stays the same when selection changes.
        leftPointer.isInvisible = !isVisible
        rightPointer.isInvisible = !isVisible
    }

    /**
     * Changes only the pointer named by the last recorded touch; any other drag mode just logs a
     * warning.
     */
    fun updateActivation(isActivated: Boolean) {
        when (effectDragMode) {
            DragPart.LEFT_POINTER -> leftPointer.isActivated = isActivated
            DragPart.RIGHT_POINTER -> rightPointer.isActivated = isActivated
            else -> Log.w(TAG, "Unhandled state - $effectDragMode")
        }
    }

    /**
     * Ignores touch events that fall on a pointer which is not visible.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Because && binds tighter than ||, the check is: on the left rect with the left pointer
        // hidden, or on the right rect with the right pointer hidden. Both rects come from the
        // last layout.
        return if (leftHitRect.contains(ev.x.toInt(), ev.y.toInt()) &&
            !leftPointer.isVisible || rightHitRect.contains(ev.x.toInt(), ev.y.toInt()) &&
            !rightPointer.isVisible
        ) {
            false
        } else {
            super.dispatchTouchEvent(ev)
        }
    }

    /**
     * For example, with a 40 px left pointer at an actual x of 60, this reports 100.
     */
    override fun getX(): Float = super.getX() + getPointerWidth()

    /**
     * Refreshes hit [Rect]s after being laid out.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        leftPointer.getHitRect(leftHitRect)
        rightPointer.getHitRect(rightHitRect)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The children are measured with an unspecified width, so the content keeps its own width
        // whatever the parent allows.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            heightMeasureSpec
        )
        setMeasuredDimension(
            leftPointer.measuredWidth + rightPointer.measuredWidth + contentView.measuredWidth,
            contentView.measuredHeight
        )
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setPointersVisibility(selected)
    }

    override fun setX(x: Float) {
        // Before layout the pointer width reads 0, so this first call places the view unshifted.
        // The shift is applied again once the width is known.
        super.setX(x - getPointerWidth())
        // Applies the position again once the view is laid out.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            applySuperX(x - getPointerWidth())
        } else {
            // Removes itself on the first layout change, so it applies its captured x exactly
            // once.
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
                    applySuperX(x - getPointerWidth())
                }
            })
        }
    }

    /**
     * Skips the overridden setX so the pointer width is not subtracted a second time.
     */
    private fun applySuperX(x: Float) {
        super.setX(x)
    }

    companion object {
        private const val TAG = "TimelinePointersView"
    }
}
