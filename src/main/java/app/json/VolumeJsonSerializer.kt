/*
 * Stores a volume level as a one-key JSON object and reads it back.
 */
package app.json

import org.json.JSONObject
import app.ui2.getFloat

object VolumeJsonSerializer {

    fun toJson(volume: Float): JSONObject {
        val json = mapOf(
            "volume" to volume,
        )
        return JSONObject(json)
    }

    /**
     * Returns null whenever reading the volume key throws.
     */
    fun fromJson(jsonObject: JSONObject): Float? = runCatching {
        jsonObject.getFloat("volume")
    }.getOrNull()
}
