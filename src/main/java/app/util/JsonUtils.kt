package app.util

import org.json.JSONObject

object JsonUtils {

    /**
     * The value under key when it is a JSON object, else null.
     */
    fun optObject(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)
}
