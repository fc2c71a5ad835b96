package utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * A rounded, stroked background built from resources; the view's text takes the given gravity.
 */
fun TextView.createBackground(
    fillColorRes: Int,
    fillCornerRadius: Int,
    strokeColorRes: Int,
    strokeWidthRes: Int,
    gravity: Int
): GradientDrawable {
    this.gravity = gravity
    return GradientDrawable().apply {
        setColor(ContextCompat.getColor(context, fillColorRes))
        cornerRadius = resources.getDimension(fillCornerRadius)
        setStroke(resources.getDimensionPixelSize(strokeWidthRes), ContextCompat.getColor(context, strokeColorRes))
    }
}

/**
 * Highlighting is the view's activated state, which its drawables and colours may show.
 */
fun View.highlight() {
    isActivated = true
}

fun View.unhighlight() {
    isActivated = false
}
