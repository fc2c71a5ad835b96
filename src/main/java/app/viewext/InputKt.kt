package app.viewext

import android.content.Context
import android.view.inputmethod.InputMethodManager

fun getInputMethodManager(context: Context): InputMethodManager =
    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
