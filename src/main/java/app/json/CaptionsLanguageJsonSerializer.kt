/*
 * Saves the chosen captions language as its string form under one key and restores it by enum
 * name.
 */
package app.json

import app.captions2.Language
import org.json.JSONObject

object CaptionsLanguageJsonSerializer {

    fun toJson(captionsLanguage: Language): JSONObject {
        val json = mapOf(
            "captions_language" to captionsLanguage.toString(),
        )
        return JSONObject(json)
    }

    /**
     * A missing key or a name that is not a Language constant falls back to ENGLISH instead of
     * failing.
     */
    fun fromJson(jsonObject: JSONObject): Language = runCatching{
        Language.valueOf(jsonObject.getString("captions_language"))
    }.getOrNull() ?: Language.ENGLISH
}
