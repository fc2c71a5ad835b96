/*
 * Turns touches on this view into camera gestures: taps go through a GestureDetector wrapper and
 * pinches through a ScaleGestureDetector wrapper, and both report to the one
 * cameraGestureCallback. onTouchEvent gives each event to the tap handler only while the exposure
 * flag is set, then always gives it to the scale handler, and consumes it. Pinch span changes
 * reach onScale2 as an Int produced by ZoomFactorCalculator.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import zoom.ZoomFactorCalculator

internal class CameraGesturesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Nullable, so gestures are dropped while no listener is set. Each handler reads it when a
     * gesture fires, so it can be replaced at any time.
     */
    var cameraGestureCallback: CameraGestureCallback? = null

    private var exposureGestureEnabled = true

    private val scaleGestureHandler = ScaleGestureHandler(context).apply {
        scaleCallback = {
            cameraGestureCallback?.onScale2(it)
        }
    }

    private val gestureHandler = GestureHandler(context).apply {
        singleTapCallback = { event, x, y -> cameraGestureCallback?.onSingleTap(event, x, y) }
        doubleTapCallback = { cameraGestureCallback?.onDoubleTap2() }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)

        // While disabled, the tap detector receives no events, so single and double taps are
        // ignored but pinch zoom keeps working.
        if (exposureGestureEnabled) {
            gestureHandler.handleTouch(event)
        }
        scaleGestureHandler.handleTouch(event)

        // Returning true claims the whole touch stream. Without it the view would not receive the
        // MOVE and UP events that both detectors need after DOWN.
        return true
    }

    fun setExposureGestureEnabled(enabled: Boolean) {
        exposureGestureEnabled = enabled
    }

    interface CameraGestureCallback {
        fun onDoubleTap2()
        fun onSingleTap(event: MotionEvent, x: Float, y: Float)
        fun onScale2(scale: Int)
    }

    private class GestureHandler(context: Context) {

        var singleTapCallback: (event: MotionEvent, x: Float, y: Float) -> Unit = { _, _, _ -> }
        var doubleTapCallback: () -> Unit = {}

        private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                doubleTapCallback()
                return true
            }

            // Waits until a double tap is ruled out, so a double tap does not also fire the
            // single-tap callback.
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                singleTapCallback(event, event.x, event.y)
                return true
            }
        })

        fun handleTouch(event: MotionEvent) {
            gestureDetector.onTouchEvent(event)
        }
    }

    private class ScaleGestureHandler(context: Context) {

        var scaleCallback: (scaleFactor: Int) -> Unit = {}

        private val scaleDetector = ScaleGestureDetector(context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Pixel change in finger span between consecutive events. It is positive while
                    // spreading and negative while pinching; a span going from 300 to 312 gives
                    // 12.
                    val scaleFactor = detector.currentSpan - detector.previousSpan
                    ZoomFactorCalculator.takeZoomFactor(scaleFactor) { scaleCallback(it) }

                    // True marks this step as handled, so the next previousSpan is measured from
                    // this event instead of piling up movement.
                    return true
                }
            })

        fun handleTouch(event: MotionEvent) {
            scaleDetector.onTouchEvent(event)
        }
    }
}
