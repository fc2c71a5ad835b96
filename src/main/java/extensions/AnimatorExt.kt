package extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import app.ui.AnimationSettings

/**
 * Moves the view by the given distance from where it stands when the animator is made.
 */
fun View.translationYAnimator(by: Float): Animator =
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, translationY, translationY + by)

/**
 * Slides the view up from one own height below into place.
 */
fun View.translateIn(): Animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, height.toFloat(), 0f)

/**
 * Slides the view down by its own height.
 */
fun View.translateOut(): Animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f, height.toFloat())

fun Iterable<View>.alpha(alpha: Float): Array<Animator> =
    map { ObjectAnimator.ofFloat(it, View.ALPHA, alpha) }.toTypedArray()

/**
 * animationInProgressCallback gets true on start and false when the set ends or is cancelled.
 */
fun Array<out Animator>.playTogether(
    duration: Long = AnimationSettings.defaultDuration.milliseconds.toLong(),
    onStart: () -> Unit = {},
    onFinish: () -> Unit = {},
    startDelay: Long = 0L,
    animationInProgressCallback: (Boolean) -> Unit = {}
): AnimatorSet = AnimatorSet().also { set ->
    set.playTogether(*this)
    set.duration = duration
    set.startDelay = startDelay
    set.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            animationInProgressCallback(true)
            onStart()
        }

        override fun onAnimationEnd(animation: Animator) {
            onFinish()
            animationInProgressCallback(false)
        }
    })
    set.start()
}
