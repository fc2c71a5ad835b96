package app.ui2

import android.content.Context
import androidx.core.content.ContextCompat

object ColorHelper {

    /**
     * The colour value of the colour resource, for the context's theme.
     */
    fun resolveColor(context: Context, colorResId: Int): Int = ContextCompat.getColor(context, colorResId)
}
