package views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

object ViewAnimUtils {

    /**
     * Scales the view on both axes to the given factor.
     */
    fun scaleAnimator(view: View, scale: Float): Animator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, scale)
    )
}
