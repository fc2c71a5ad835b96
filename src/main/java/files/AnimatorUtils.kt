/*
 * Object entry points for view animation. Both play functions start their animators together
 * through playAnimators, and the rest build alpha and translationY animators.
 */
package files

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import extensions.translationYAnimator

object AnimatorUtils {

    fun play(
        animators: Array<out Animator>,
        duration: Long,
        onStart: () -> Unit,
        onEnd: () -> Unit,
        startDelay: Long,
        onFinish: () -> Unit
    ): AnimatorSet = playAnimators(animators, duration, onStart, onEnd, startDelay, onFinish)

    /**
     * Without the rename, this extension and the play above would compile to the same JVM
     * signature, since the receiver becomes the first parameter.
     */
    @JvmName("playAll")
    fun Array<out Animator>.play(
        duration: Long,
        onStart: () -> Unit = {},
        onEnd: () -> Unit = {},
        startDelay: Long = 0L,
        onFinish: () -> Unit = {}
    ): AnimatorSet = playAnimators(this, duration, onStart, onEnd, startDelay, onFinish)

    fun fadeTo(view: View, alpha: Float): Animator = alphaAnimator(view, alpha)

    /**
     * Only the end value is given, so the animation starts from the view's alpha when it begins.
     */
    fun alphaAnimator(view: View, alpha: Float): Animator = ObjectAnimator.ofFloat(view, View.ALPHA, alpha)

    fun translationYAnimator(view: View, by: Float): Animator = view.translationYAnimator(by)
}
