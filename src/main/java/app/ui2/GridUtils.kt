package app.ui2

import android.content.Context

object GridUtils {

    /**
     * The column count from the integer resource; at least one.
     */
    fun calculateSpanCount(context: Context, columnsResId: Int): Int =
        context.resources.getInteger(columnsResId).coerceAtLeast(1)
}
