package app.camera

import android.content.Context
import android.view.View

/**
 * An animation shown over the camera preview: its view, and starting and cancelling it.
 */
interface AnimationController {
    fun getView(context: Context): View
    fun start()
    fun cancel()
}

typealias OverlayAnimator = AnimationController
