/*
 * Sets a view's height, reassigning its layout params so that it lays out again, and shows short
 * toasts.
 */
package ext

import android.view.View
import android.widget.Toast

fun View.setPeekHeight(peekHeight: Int) {
    layoutParams = layoutParams.also { it.height = peekHeight }
}

fun View.showToast(resourceId: Int) = Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show()

fun View.showToast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
