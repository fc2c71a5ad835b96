/*
 * Converts a dp value to pixels using the system-wide display metrics.
 */
package app.ui2

import android.util.TypedValue

@Suppress("unused")
fun Number.toPx(): Float {
    val metrics = android.content.res.Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        metrics
    )
}
