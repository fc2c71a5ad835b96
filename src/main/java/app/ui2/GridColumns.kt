package app.ui2

import android.content.Context
import android.util.TypedValue

object GridColumns {

    /**
     * How many columns of the width the theme attribute gives fit across the screen; at least one.
     */
    fun calculate(context: Context, columnWidthAttr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(columnWidthAttr, value, true)) return 1
        val columnWidth = value.getDimension(context.resources.displayMetrics)
        if (columnWidth <= 0f) return 1
        return (context.resources.displayMetrics.widthPixels / columnWidth).toInt().coerceAtLeast(1)
    }
}
