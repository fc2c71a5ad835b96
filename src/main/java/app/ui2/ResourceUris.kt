/*
 * Wraps the context's getResourceUri extension for a drawable resource id.
 */
package app.ui2

import android.content.Context
import android.net.Uri
import app.util.getResourceUri

object ResourceUris {

    fun fromDrawable(context: Context, drawableResId: Int): Uri = context.getResourceUri(drawableResId)
}
