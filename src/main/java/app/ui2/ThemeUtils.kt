package app.ui2

import android.content.Context
import app.draft.R
import files.resolveAttrResId

object ThemeUtils {
    /**
     * The theme the host sets in the THEME attribute of its theme, else [defaultTheme].
     */
    fun resolveTheme(context: Context, defaultTheme: Int): Int =
        context.resolveAttrResId(R.attr.THEME).takeIf { it != 0 } ?: defaultTheme
}
