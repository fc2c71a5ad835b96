/*
 * Typed read and write helpers for SharedPreferences that choose the getter or putter from the
 * runtime type of the value passed in.
 */
package app.ui2

import android.content.SharedPreferences

@Suppress("UNCHECKED_CAST")
fun <T> SharedPreferences.getPreference(key: String, defaultValue: T): T {
    // Both functions handle only Boolean, Int, Long, Float and String; any other type, including
    // null, throws IllegalArgumentException.
    val result: Any = when (defaultValue) {
        is Boolean -> getBoolean(key, defaultValue)
        is Int -> getInt(key, defaultValue)
        is Long -> getLong(key, defaultValue)
        is Float -> getFloat(key, defaultValue)
        is String -> getString(key, defaultValue) ?: defaultValue
        else -> throw IllegalArgumentException("Not supported type")
    }
    return result as T
}

fun <T> SharedPreferences.putPreference(key: String, value: T) {
    val editor = edit()
    when (value) {
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is String -> editor.putString(key, value)
        else -> throw IllegalArgumentException("Not supported type")
    }
    // apply writes to disk asynchronously, so this returns before the write finishes.
    editor.apply()
}
