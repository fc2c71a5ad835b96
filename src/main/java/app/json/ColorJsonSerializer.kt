package app.json

import app.editor3.Color
import org.json.JSONObject

internal object ColorJsonSerializer {

    fun toJson(color: Color): JSONObject {
        val json = mapOf(
            "title" to color.title,
        )
        return JSONObject(json)
    }

    /**
     * Returns null when "title" is missing. No other field is stored.
     */
    fun fromJson(jsonObject: JSONObject): Color? = runCatching {
        Color(
            title = jsonObject.getString("title")
        )
    }.getOrNull()
}
