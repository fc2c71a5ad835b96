/*
 * Shows an effect's icon, title and border, and turns touches on it into EffectListener callbacks.
 * setEffect must run before any touch arrives, because the touch handler reads the lateinit
 * effect. On press, an actionable effect's image scales up over 200 ms; on release or cancel it
 * scales back and reports onDownloaded. A non-actionable effect reports onSelected on release, and
 * a disabled effect consumes no touches. If the enlarge animation ends without being cancelled,
 * the shared listener reports onRemoved and turns the border on, while the shrink animation turns
 * the border off when it ends.
 */
package com.fenriro.sdk.veui.ui.widget

import uiresources.R.drawable as AppResources
import uiresources.R.id as DraftIds
import uiresources.R.layout as DraftLayouts
import uiresources.R.styleable as Styleable
import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.editor.EffectListener
import com.fenriro.sdk.core.effects.SurfaceRenderer
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import files.inflater as layoutInflater

/**
 * Effect item view with a press animation.
 */
class ActionableEffectView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
): ConstraintLayout(context, attr, defStyle) {

    /**
     * Set only by setEffect. Touch handling and the animation listener read it, so a touch that
     * arrives before setEffect throws an uninitialized-property exception.
     */
    private lateinit var effect: SurfaceRenderer
    /**
     * Target scales used on both axes, read from XML with defaults of 1.2 for pressed and 1.0 for
     * normal.
     */
    private val enlargedScale: Float
    private val normalScale: Float

    var callback: EffectListener? = null

    init {
        context.layoutInflater().inflate(DraftLayouts.viewActionableEffect, this)
        val arr = context.obtainStyledAttributes(attr, Styleable.ActionableEffectView)
        enlargedScale = arr.getFloat(Styleable.ActionableEffectView_enlargedScale, 1.2f)
        normalScale = arr.getFloat(Styleable.ActionableEffectView_normalScale, 1f)
        val cornersRadius = arr.getDimension(Styleable.ActionableEffectView_cornerRadius, 0f)
        findViewById<BorderedImageView>(DraftIds.effectImageView).cornerRadius = cornersRadius
        val titleIsVisible = arr.getBoolean(Styleable.ActionableEffectView_titleVisible, true)
        findViewById<TextView>(DraftIds.effectTitleView).isVisible = titleIsVisible

        arr.getResourceId(Styleable.ActionableEffectView_borderDrawable, 0).let {
            findViewById<BorderedImageView>(DraftIds.effectImageView).setBorderDrawable(it)
        }

        arr.getResourceId(Styleable.ActionableEffectView_iconDrawable, AppResources.defaultEffectIcon).let {
            findViewById<ImageView>(DraftIds.effectIconView).setImageResource(it)
        }
        arr.recycle()
        // Lets the enlarged image draw beyond this layout's bounds instead of being clipped.
        clipChildren = false

        // The boolean returned by handleTouchEvent decides whether this view keeps receiving the
        // rest of the gesture.
        setOnTouchListener { _, event ->
            handleTouchEvent(event)
        }
    }

    /**
     * Holds the enlarge animator once it has started; the listener clears it on cancel.
     */
    private var currentAnimator: ViewPropertyAnimator? = null

    /**
     * Shared by every enlarge animation. The cancelled flag is reset on each start, so only a run
     * that is not interrupted reaches the onRemoved callback.
     */
    private val animatorListener = object : Animator.AnimatorListener {
        private var cancelled = false
        override fun onAnimationRepeat(p0: Animator) {}

        // An enlarge that finishes without a cancel reports onRemoved and turns the image border
        // on.
        override fun onAnimationEnd(p0: Animator) {
            if (!cancelled) {
                callback?.onRemoved(effect)
                findViewById<BorderedImageView>(DraftIds.effectImageView).drawBorder = true
            }
        }

        // Animator calls onAnimationEnd after a cancel too, so this flag makes that end skip the
        // callback.
        override fun onAnimationCancel(p0: Animator) {
            currentAnimator = null
            cancelled = true
        }

        override fun onAnimationStart(p0: Animator) {
            cancelled = false
        }
    }

    /**
     * Returns true for down, up and cancel on an enabled effect; moves and every event on a
     * disabled effect return false.
     */
    private fun handleTouchEvent(event: MotionEvent): Boolean {
        var consumed = false
        if (!effect.isDisabled()) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (effect.isActionable()) {
                        animateEnlarge()
                    }
                    // The down is consumed even for non-actionable effects, otherwise the view
                    // would get no up event and onSelected could never fire.
                    consumed = true
                }
                // A cancelled gesture on an actionable effect is handled like its release: shrink
                // and report onDownloaded.
                MotionEvent.ACTION_CANCEL -> {
                    if (effect.isActionable()) {
                        animateShrink()
                        callback?.onDownloaded(effect)
                    }
                    consumed = true
                }
                // A non-actionable release selects the effect; an actionable release shrinks the
                // image and reports onDownloaded.
                MotionEvent.ACTION_UP -> {
                    if (!effect.isActionable()) {
                        callback?.onSelected(effect)
                    } else {
                        animateShrink()
                        callback?.onDownloaded(effect)
                    }
                    consumed = true
                }
            }
        }
        return consumed
    }

    private fun animateEnlarge() {
        findViewById<BorderedImageView>(DraftIds.effectImageView).animate().apply {
            scaleX(enlargedScale)
            scaleY(enlargedScale)

            duration = 200L
            setListener(animatorListener)

            start()
            currentAnimator = this
        }
    }

    /**
     * Returns the image to normalScale over 200 ms and hides the border once the shrink ends.
     */
    private fun animateShrink() {
        findViewById<BorderedImageView>(DraftIds.effectImageView).animate().apply {
            clearAnimation()
            scaleX(normalScale)
            scaleY(normalScale)

            duration = 200L
            // Detaching the shared listener keeps the end of the shrink from reporting onRemoved
            // or turning the border back on.
            setListener(null)

            withEndAction {
                findViewById<BorderedImageView>(DraftIds.effectImageView).drawBorder = false
            }
            start()
        }
    }

    /**
     * Must be called before the view receives touches. It also sets the title from the effect.
     */
    fun setEffect(newEffect: SurfaceRenderer) {
        effect = newEffect
        findViewById<TextView>(DraftIds.effectTitleView).text = effect.title()
    }
}
