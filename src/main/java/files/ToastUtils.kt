/*
 * Object entry points for short toasts, a layout inflater and theme attribute lookup. resolveAttr,
 * resolveThemeAttr, resolveThemeResId and themeOf all return the resolved resource id, or 0.
 * layoutInflater and inflater return the same inflater.
 */
package files

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

object ToastUtils {

    fun show(context: Context, text: String) = context.showToast(text)

    fun show(view: View, textResId: Int) = view.context.showToast(textResId)

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    fun show(view: View, text: String, duration: Int) = Toast.makeText(view.context, text, duration).show()

    fun layoutInflater(context: Context): LayoutInflater = context.inflater

    fun inflater(context: Context): LayoutInflater = context.inflater

    fun resolveAttr(context: Context, attrResId: Int): Int = context.resolveAttrResId(attrResId)

    fun resolveThemeAttr(context: Context, attrResId: Int): Int = context.resolveAttrResId(attrResId)

    fun resolveThemeResId(context: Context, attrResId: Int): Int = context.resolveAttrResId(attrResId)

    fun themeOf(context: Context, attrResId: Int): Int = context.resolveAttrResId(attrResId)
}
