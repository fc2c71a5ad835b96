/*
 * Makes JSONObject getters log a warning and return null when a key is missing or its value has
 * the wrong type; getFloat still throws.
 */
package app.ui2

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.getFloat(name: String) = getDouble(name).toFloat()

fun JSONObject.getStringOrNull(key: String): String? =
    try {
        // getString reads a JSON null as the text "null", so that text also maps to null.
        getString(key).takeIf { it != "null" }
    } catch (e: JSONException) {
        Log.w("JsonEx", "Key: $key not exist")
        null
    }

fun JSONObject.getLongOrNull(key: String): Long? =
    try {
        getLong(key)
    } catch (e: JSONException) {
        Log.w("JsonEx", "Key: $key not exist")
        null
    }

fun JSONObject.optBooleanOrNull(key: String): Boolean? =
    try {
        getBoolean(key)
    } catch (e: JSONException) {
        Log.w("JsonEx", "Key: $key not exist")
        null
    }
