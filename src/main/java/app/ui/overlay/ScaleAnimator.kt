/*
 * Runs a square placeholder view through a shrink, an overshooting bounce and a fade-out. getView
 * creates and keeps the view. The AnimatorSet is built lazily on the first start or cancel and
 * captures whichever view exists at that moment, so getView must be called first for the animators
 * to have a target. Later start and cancel calls reuse that single set, whose listener shows the
 * view at start and hides it on end or cancel.
 */
package app.ui.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import app.camera.AnimationController
import resources.R

/**
 * Анимирует view: сжатие, отскок и исчезновение.
 */
class ScaleAnimator : app.camera.AnimationController {

    /**
     * NONE mode is not synchronized, so the set must be built and used from a single thread.
     */
    private val animatorSetLazy = lazy(LazyThreadSafetyMode.NONE) { buildAnimatorSet() }
    private var animatedView: View? = null

    private fun createView(context: Context): View {
        return View(context).apply {
            val size = context.resources.getDimensionPixelSize(R.dimen.animated_view_size)
            layoutParams = ViewGroup.LayoutParams(size, size)
            visibility = View.INVISIBLE
            animatedView = this
        }
    }

    private fun buildAnimatorSet(): AnimatorSet {
        // Scale goes from 1 to 0.25 over 150 ms, then from 0.25 to 0.5 with overshoot over 350 ms.
        // The fade leg later restores 0.5 to 1 while alpha drops from 1 to 0.
        val scaleDownX = ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 1f, 0.25f)
        val scaleDownY = ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 1f, 0.25f)
        val scaleUpX = ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 0.25f, 0.5f)
        val scaleUpY = ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 0.25f, 0.5f)
        val scaleDown = AnimatorSet().apply {
            playTogether(scaleDownX, scaleDownY)
            duration = 150L
        }
        val scaleUp = AnimatorSet().apply {
            playTogether(scaleUpX, scaleUpY)
            interpolator = OvershootInterpolator()
            duration = 350L
        }
        val popUpScaleUp = AnimatorSet().apply { playSequentially(scaleDown, scaleUp) }
        val fadeOutAlpha = ObjectAnimator.ofFloat(animatedView, View.ALPHA, 1f, 0f)
        val returnToNormalX = ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 0.5f, 1f)
        val returnToNormalY = ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 0.5f, 1f)
        val fadeOut = AnimatorSet().apply {
            playTogether(fadeOutAlpha, returnToNormalX, returnToNormalY)
            interpolator = AccelerateInterpolator()
            duration = 250L
        }
        return AnimatorSet().apply {
            // fadeOut waits for both the 1000 ms delay and the 500 ms pop sequence, which start
            // together. It therefore begins at 1000 ms, and the whole set lasts 1250 ms.
            val builder = play(fadeOut)
            builder.after(1000L)
            builder.after(popUpScaleUp)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animator: Animator) {
                    // Alpha must be reset because the previous run ended at alpha 0.
                    animatedView?.alpha = 1f
                    animatedView?.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    animatedView?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator) {
                    animatedView?.visibility = View.INVISIBLE
                }
            })
        }
    }

    private fun getAnimatorSet(): AnimatorSet {
        return animatorSetLazy.value
    }

    override fun getView(context: Context): View {
        return  animatedView ?: createView(context)
    }

    override fun start() {
        getAnimatorSet().start()
    }

    override fun cancel() {
        getAnimatorSet().cancel()
    }
}
