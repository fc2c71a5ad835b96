package app.ui

import android.animation.Animator

interface AnimatorCallback : Animator.AnimatorListener {

    /**
     * Called each time the counter moves on to its next value
     */
    fun onAnimationStep(animation: Animator)

    override fun onAnimationStart(animation: Animator) {
    }

    /**
     * Only the end callback lacks a default body, so every implementer must supply it.
     */
    override fun onAnimationEnd(animation: Animator)

    override fun onAnimationCancel(animation: Animator) {
    }
}
