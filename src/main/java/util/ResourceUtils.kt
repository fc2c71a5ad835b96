/*
 * Reads a boolean resource through the context's resources.
 */
package util

import android.content.Context

object ResourceUtils {

    fun getBoolean(context: Context, boolResId: Int): Boolean = context.resources.getBoolean(boolResId)
}
