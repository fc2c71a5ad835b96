/*
 * Persists an editor color by its title alone and rebuilds the color from that title.
 */
package app.json

import app.editor3.EditorColor
import org.json.JSONObject

internal object ColorJsonSerializer {

    fun toJson(color: EditorColor): JSONObject {
        val json = mapOf(
            "title" to color.title,
        )
        return JSONObject(json)
    }

    /**
     * Returns null if the title key is absent.
     */
    fun fromJson(jsonObject: JSONObject): EditorColor? = runCatching {
        EditorColor(
            title = jsonObject.getString("title")
        )
    }.getOrNull()
}
