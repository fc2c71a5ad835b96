/*
 * Animates a view between a given screen rectangle and its own laid-out place. animateEnter stores
 * the offset and scale in the object's single shared field and animates from them back to
 * identity. animateExit animates back to those stored values and then runs its callback, so it
 * depends on an earlier enter.
 */
package gallery.preview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

object PreviewTransition {

    private data class ViewTransformation(
        val leftDelta: Float,
        val topDelta: Float,
        val widthScale: Float,
        val heightScale: Float,
    )

    private lateinit var viewTransformation: ViewTransformation

    fun animateEnter(
        view: View,
        initialPosRect: Rect,
        duration: Long
    ) {
        val xy = IntArray(2)
        view.getLocationOnScreen(xy)
        // Offsets are screen-space differences, and the scales divide the rect's right and bottom
        // by the view size, e.g. right 540 on a 1080-wide view gives 0.5.
        viewTransformation = ViewTransformation(
            (initialPosRect.left - xy[0]).toFloat(),
            (initialPosRect.top - xy[1]).toFloat(),
            initialPosRect.right / view.width.toFloat(),
            initialPosRect.bottom / view.height.toFloat()
        )
        // Scaling about the top-left corner keeps that corner where the translation puts it.
        view.pivotX = 0F
        view.pivotY = 0F
        view.scaleX = viewTransformation.widthScale
        view.scaleY = viewTransformation.heightScale
        view.translationX = viewTransformation.leftDelta
        view.translationY = viewTransformation.topDelta
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .translationX(0f)
            .translationY(0f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(duration)
    }

    fun animateExit(
        view: View,
        duration: Long,
        onEnd: () -> Unit
    ) {
        // Without a prior enter nothing animates and onEnd is never called.
        if ((!this::viewTransformation.isInitialized)) {
            return
        }
        view.pivotX = 0F
        view.pivotY = 0F
        view.animate()
            .scaleX(viewTransformation.widthScale)
            .scaleY(viewTransformation.heightScale)
            .translationX(viewTransformation.leftDelta)
            .translationY(viewTransformation.topDelta)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(duration)
            .setListener(TransitionEndListener(onEnd))
    }

    private class TransitionEndListener(
        private val onEnd: () -> Unit
    ) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animation: Animator) {
            onEnd.invoke()
        }
    }
}
