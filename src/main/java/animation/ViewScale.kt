package animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

/**
 * Scales the view evenly on both axes from its present scale to the given one.
 */
fun View.scale(scale: Float): Animator = ObjectAnimator.ofPropertyValuesHolder(
    this,
    PropertyValuesHolder.ofFloat(View.SCALE_X, scaleX, scale),
    PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleY, scale)
)
