/*
 * Looks up a PollKind's attribute in the context's theme, following references, and returns the
 * resolved resource id.
 */
package app.editor3

import android.content.Context
import android.util.TypedValue

fun PollKind.resolveAttr(context: Context): Int {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(attrResId, typedValue, true)
    return typedValue.resourceId
}
