package app.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import files.requiredPermissions
import files.setDebouncedClickListener

val permissions: Array<String>
    get() = requiredPermissions()

fun View.safeClick(block: (View) -> Unit) = setDebouncedClickListener(block)

/**
 * Slides the view up by its own height.
 */
fun createHideAnimator(view: View): Animator =
    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -view.height.toFloat())

/**
 * Slides the view down into place from one own height above.
 */
fun createShowAnimator(view: View): Animator =
    ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -view.height.toFloat(), 0f)
