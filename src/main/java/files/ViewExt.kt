package files

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import app.ui.AnimationSettings

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.showOrHide(show: Boolean) = setVisible(show)

/**
 * A hidden view keeps its place in the layout.
 */
fun View.setShown(shown: Boolean) {
    visibility = if (shown) View.VISIBLE else View.INVISIBLE
}

fun View.setActive(active: Boolean) {
    isEnabled = active
    isActivated = active
}

fun View.onClick(block: (View) -> Unit) = setOnClickListener(block)

fun View.setOnClick(doOnClick: (View) -> Unit) = setOnClickListener(doOnClick)

fun View.doOnClick(block: (View) -> Unit) = setOnClickListener(block)

fun View.setClickListener(onClick: (View) -> Unit) = setOnClickListener(onClick)

/**
 * Clicks that come within the default animation duration of the last accepted one are dropped.
 */
fun View.setDebouncedClickListener(onClick: (View) -> Unit) {
    var lastClickMs = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickMs > AnimationSettings.defaultDuration.milliseconds) {
            lastClickMs = now
            onClick(view)
        }
    }
}

/**
 * Margins left null keep their current value. Does nothing unless the view has margin params.
 */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(
        left ?: params.leftMargin,
        top ?: params.topMargin,
        right ?: params.rightMargin,
        bottom ?: params.bottomMargin
    )
    layoutParams = params
}

fun View.setInsets(left: Int, top: Int, right: Int, bottom: Int) = setPadding(left, top, right, bottom)

fun TextView.setIcon(iconResId: Int) = setCompoundDrawablesRelativeWithIntrinsicBounds(iconResId, 0, 0, 0)

fun View.doOnApplyWindowInsets(block: (WindowInsets) -> Unit) =
    setOnApplyWindowInsetsListener { _, insets ->
        block(insets)
        insets
    }

/**
 * Keeps the view clear of the system bars at the top and bottom.
 */
@Suppress("DEPRECATION")
fun View.applyInsets(insets: WindowInsets) =
    setMargins(top = insets.systemWindowInsetTop, bottom = insets.systemWindowInsetBottom)

fun View.translationYAnimator(from: Float, to: Float): Animator =
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, from, to)

/**
 * Plays the animators together. onEnd runs only when they ran to the end, onFinish also after a
 * cancel.
 */
fun playAnimators(
    animators: Array<out Animator>,
    duration: Long,
    onStart: () -> Unit = {},
    onEnd: () -> Unit = {},
    startDelay: Long = 0L,
    onFinish: () -> Unit = {}
): AnimatorSet = AnimatorSet().apply {
    playTogether(*animators)
    this.duration = duration
    this.startDelay = startDelay
    addListener(object : AnimatorListenerAdapter() {
        private var cancelled = false

        override fun onAnimationStart(animation: Animator) = onStart()

        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!cancelled) onEnd()
            onFinish()
        }
    })
    start()
}

/**
 * Cancels the set and each of its animators, and drops their listeners.
 */
fun AnimatorSet.cancelAll() {
    childAnimations.forEach {
        it.removeAllListeners()
        it.cancel()
    }
    removeAllListeners()
    cancel()
}

fun ValueAnimator.stopAnimation() {
    if (isStarted) cancel()
}
