package app.ui2

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import java.io.FileNotFoundException

/**
 * Opens the uri for reading; null when it cannot be opened.
 */
fun Context.openFileDescriptor(uri: Uri): ParcelFileDescriptor? =
    try {
        contentResolver.openFileDescriptor(uri, "r")
    } catch (e: FileNotFoundException) {
        null
    } catch (e: SecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

/**
 * The id of the resource of this package with the given name and type, or null when there is none.
 */
fun Context.findResourceId(name: String, type: String): Int? =
    resources.getIdentifier(name, type, packageName).takeIf { it != 0 }

fun Context.getDrawableCompat(drawableResId: Int): Drawable? = ContextCompat.getDrawable(this, drawableResId)

fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}
