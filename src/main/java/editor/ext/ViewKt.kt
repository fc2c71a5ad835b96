/*
 * Editor shortcuts: the input method manager of a context, and setting only a view's bottom
 * margin.
 */
package editor.ext

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import files.setMargins

fun Context.inputMethodManager(): InputMethodManager =
    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

fun View.setBottomMargin(bottom: Int) = setMargins(bottom = bottom)
