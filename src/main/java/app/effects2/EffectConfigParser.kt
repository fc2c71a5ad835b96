/*
 * Reads an effect's config.json, found by appending that segment to the effect URI, and extracts
 * either the record duration or the first user text area. Each public getter rereads and reparses
 * the file. I/O and JSON errors are logged and become 0 or null rather than propagating.
 */
package app.effects2

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EffectConfigParser() {

    companion object {
        private const val TAG = "EffectConfigParser"
    }

    private fun buildConfigUri(effectUri: Uri): String {
        return effectUri.buildUpon()
            .appendPath("config.json")
            .build()
            .toString()
    }

    private fun readConfigFile(configJsonPath: String): String? {
        try {
            val stream = FileInputStream(File(configJsonPath))
            val byte = ByteArray(stream.available())
            stream.read(byte)
            stream.close()
            val charset: Charset = Charset.forName("UTF-8")
            return String(byte, charset)
        } catch (e: IOException) {
            Log.w(TAG, e)
        }
        return null
    }

    private fun parseUserTextArea(json: String): String? {
        try {
            val jsonObject = JSONObject(json)
            val userTextAreaArray: JSONArray = jsonObject.getJSONArray("userTextAreas")

            // An empty array gives null. A missing userTextAreas or area key throws JSONException,
            // which is logged and also gives null.
            if (userTextAreaArray.length() > 0) {
                val userTextAreaObject = userTextAreaArray.getJSONObject(0)
                return userTextAreaObject.getString("area")
            }
        } catch (e: JSONException) {
            Log.w(TAG, e)
        }
        return null
    }

    private fun parseRecordDuration(json: String): Long {
        try {
            val jsonObject = JSONObject(json)
            // recordDuration is in seconds, so 15 becomes 15000 ms. A missing key yields 0.
            return TimeUnit.SECONDS.toMillis(jsonObject.getLong("recordDuration"))
        } catch (e: JSONException) {
            Log.w("EffectPlayerHelper", e)
        }
        return 0L;
    }

    fun getRecordDuration(effectUri: Uri): Long {
        val json: String? = readConfigFile(buildConfigUri(effectUri))
        // An unreadable file also yields 0.
        return json?.let { parseRecordDuration(it) } ?: 0
    }

    fun getUserTextArea(effectUri: Uri): String? {
        val json: String? = readConfigFile(buildConfigUri(effectUri))
        return json?.let { parseUserTextArea(it) }
    }
}
