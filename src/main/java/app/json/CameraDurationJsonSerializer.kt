/*
 * Stores a maximum camera video duration as a one-key JSON object and reads it back.
 */
package app.json

import org.json.JSONObject

object CameraDurationJsonSerializer {

    fun toJson(maxCameraVideoDuration: Long): JSONObject {
        val json = mapOf(
            "maxCameraVideoDuration" to maxCameraVideoDuration,
        )

        return JSONObject(json)
    }

    /**
     * Returns null when the key is missing or its value is not a number.
     */
    fun fromJson(jsonObject: JSONObject): Long? = runCatching {
        jsonObject.getLong("maxCameraVideoDuration")
    }.getOrNull()
}
