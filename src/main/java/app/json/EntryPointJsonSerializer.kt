/*
 * Saves an entry point name under one key and reads it back, giving null if the key is missing.
 */
package app.json

import org.json.JSONObject

internal object EntryPointJsonSerializer {

    fun toJson(entryPoint: String): JSONObject {
        val json = mapOf(
            "name" to entryPoint,
        )
        return JSONObject(json)
    }

    fun fromJson(jsonObject: JSONObject): String? = runCatching {
        jsonObject.getString("name")
    }.getOrNull()
}
