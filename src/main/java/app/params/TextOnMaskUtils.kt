/*
 * Encodes a TextOnMaskInfo as a JSON object string with text and index.
 */
package app.params

import org.json.JSONObject

object TextOnMaskUtils {
    fun toJsParams(info: TextOnMaskInfo): String =
        JSONObject().put("text", info.text).put("index", info.index).toString()
}
