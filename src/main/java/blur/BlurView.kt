package blur

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The area of a blur effect on the board: a rectangle or an oval, drawn as a frame over a light
 * fill. Dragging moves it, dragging its lower right corner resizes it, a tap selects it.
 */
@SuppressLint("ViewConstructor")
class BlurView(
    context: Context,
    private val shape: Shape,
    layoutParams: ViewGroup.LayoutParams
) : View(context) {

    sealed class Shape {
        object Rectangle : Shape()
        object Oval : Shape()
    }

    interface Listener {
        fun onStart()
        fun onMove()
        fun onRelease()
        fun onSelect()
    }

    private var listener: Listener? = null
    private val density = resources.displayMetrics.density
    private val cornerSize = 24 * density
    private val minSize = (32 * density).roundToInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }

    val contentWidth: Int get() = layoutParams?.width ?: 0
    val contentHeight: Int get() = layoutParams?.height ?: 0

    private var downRawX = 0f
    private var downRawY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var resizing = false
    private var moved = false

    init {
        this.layoutParams = layoutParams
    }

    fun setActionCallback(listener: Listener) {
        this.listener = listener
    }

    fun applyLayoutParams(params: ViewGroup.LayoutParams) {
        layoutParams = params
    }

    override fun onDraw(canvas: Canvas) {
        val inset = framePaint.strokeWidth / 2
        val left = inset
        val top = inset
        val right = width - inset
        val bottom = height - inset
        when (shape) {
            Shape.Rectangle -> {
                canvas.drawRect(left, top, right, bottom, fillPaint)
                canvas.drawRect(left, top, right, bottom, framePaint)
            }
            Shape.Oval -> {
                canvas.drawOval(left, top, right, bottom, fillPaint)
                canvas.drawOval(left, top, right, bottom, framePaint)
            }
        }
        if (isSelected) canvas.drawRect(width - cornerSize, height - cornerSize, right, bottom, framePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                lastRawX = downRawX
                lastRawY = downRawY
                moved = false
                resizing = isSelected && event.x >= width - cornerSize && event.y >= height - cornerSize
                listener?.onStart()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!moved && (abs(event.rawX - downRawX) > touchSlop || abs(event.rawY - downRawY) > touchSlop)) {
                    moved = true
                }
                if (moved) {
                    val dx = event.rawX - lastRawX
                    val dy = event.rawY - lastRawY
                    if (resizing) {
                        layoutParams = layoutParams.apply {
                            width = max(minSize, (width + dx).roundToInt())
                            height = max(minSize, (height + dy).roundToInt())
                        }
                    } else {
                        x += dx
                        y += dy
                    }
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                    listener?.onMove()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!moved && event.actionMasked == MotionEvent.ACTION_UP) listener?.onSelect()
                listener?.onRelease()
            }
        }
        return true
    }
}
