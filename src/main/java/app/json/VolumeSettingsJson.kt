package app.json

import app.ui2.getFloat
import org.json.JSONObject

/**
 * Stores a volume float under the "volume" key and reads it back, returning null whenever reading
 * throws.
 */
object VolumeSettingsJson {

    fun volumeToJson(volume: Float): JSONObject {
        return JSONObject(
            buildMap {
                put("volume", volume)
            }
        )
    }

    fun volumeFromJson(jsonObject: JSONObject): Float? {
        return runCatching {
            jsonObject.getFloat("volume")
        }.getOrNull()
    }

}
