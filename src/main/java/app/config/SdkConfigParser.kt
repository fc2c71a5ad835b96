/*
 * Turns a JSON license token string into an EditorLicense. parse builds a JSONObject and passes it
 * to parseConfig. parseConfig first reads the top-level fields: client id, stats flag, face
 * feature presence, face count, cloud url, time window and platforms. It then takes the feature
 * set from one of three forms: a veSdk object, the string "*" in veSdk, or a veApi object. With
 * none of these forms the result is null, while a malformed JSON text or a missing required field
 * throws JSONException instead.
 */
package app.config

import app.util.JsonUtils
import org.json.JSONObject
import java.util.GregorianCalendar

internal object SdkConfigParser {
    /**
     * Effect ids granted only by the "*" form of veSdk; like any parsed list, they reach
     * EditorLicense as a set.
     */
    private val defaultEffectIds = listOf(
        101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L,
        111L, 112L, 113L, 114L, 115L, 116L, 117L,

        120L, 121L, 122L, 123L,
        124L,
        125L,
        126L,

        127L,

        201L, 202L,

        301L, 302L, 303L, 304L, 305L, 306L, 307L,
    )
    /**
     * An absent "platforms" key counts as supported; otherwise one entry must equal "Android"
     * ignoring case, so ["ios", "ANDROID"] gives true and [] gives false. getJSONArray throws if
     * the key holds something other than an array.
     */
    private fun supportsAndroid(tokenJson: JSONObject): Boolean {
        if (!tokenJson.has("platforms")) return true
        val platforms = tokenJson.getJSONArray("platforms")
        for (i in 0 until platforms.length()) {
            if (platforms.optString(i).equals("Android", ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * The flags start false and the effect list starts empty; only the matching branch overwrites
     * them, so a flag that branch never sets stays false.
     */
    private fun parseConfig(tokenJson: JSONObject): EditorLicense? {
        // Required: a missing client_id throws, so parse fails rather than returning null.
        val clientId = tokenJson.getString("client_id")
        var collectStats = tokenJson.optBoolean("stats", false)
        // Only the key's presence is checked; its value is never read, so "features": {} still
        // enables face AR.
        val faceArSupported = tokenJson.has("features")

        // Any value that is not an Int falls back to 1: an absent key, a string, or a number
        // org.json holds as Long or Double.
        val maxFaces = tokenJson.opt("max_faces") as? Int ?: 1

        val alveVoUrl = tokenJson.opt("ar_cloud_url") as? String

        val timeBombInfo = tokenJson.optJSONObject("time_bomb")?.let { timeBombInfoJson ->
            val calendar = GregorianCalendar.getInstance()
            // clear zeroes hour, minute, second and millisecond, so both dates fall at midnight;
            // the second set reuses these cleared fields.
            calendar.clear()
            // Calendar months are zero-based, hence the -1: mon_begin 3 becomes March.
            calendar.set(
                timeBombInfoJson.getInt("year_begin"),
                timeBombInfoJson.getInt("mon_begin") - 1,
                timeBombInfoJson.getInt("day_begin")
            )
            val beginDate = calendar.time
            calendar.set(
                timeBombInfoJson.getInt("year_end"),
                timeBombInfoJson.getInt("mon_end") - 1,
                timeBombInfoJson.getInt("day_end")
            )
            val endDate = calendar.time
            EditorLicense.TimeBombInfo(beginDate, endDate)
        }

        val androidSupported = supportsAndroid(tokenJson)

        var postProcessingEffects = emptyList<Long>()
        var supportsPiP = false
        var supportsFHD = false
        var supportsBgSeparation = false
        var supportsGarneRex = false
        var supportsVeSdk = false
        var supportsPlaybackApi = false
        var supportsExportApi = false
        var supportClosedCaptions = false
        var supportAutoCut = false
        var supportMusicLibrary = false

        // An object under veSdk turns on the SDK, playback and export, and then reads each
        // remaining feature flag from that object.
        JsonUtils.optObject(tokenJson, "veSdk")
            ?.let { veSdkObj ->
                supportsVeSdk = true
                supportsPlaybackApi = true
                supportsExportApi = true
                // Analytics stay on only when the top-level stats flag and collectAnalytics are
                // both true.
                collectStats =
                    collectStats && veSdkObj.optBoolean("collectAnalytics", false)
                // An absent array keeps the empty list; a non-numeric element makes getLong throw.
                veSdkObj.optJSONArray("ppEffects")?.let { ppEffectsArray ->
                    postProcessingEffects = List(ppEffectsArray.length()) { ppEffectsArray.getLong(it) }
                }

                supportsPiP = veSdkObj.optBoolean("supportsPiP", false)
                supportsFHD = veSdkObj.optBoolean("supportsFHD", false)
                supportsBgSeparation = veSdkObj.optBoolean("supportsBgSeparation", false)
                supportsGarneRex = veSdkObj.optBoolean("supportsGarneRex", false)
                supportClosedCaptions = veSdkObj.optBoolean("supportClosedCaptions", false)
                supportAutoCut = veSdkObj.optBoolean("supportAutoCut", false)
                supportMusicLibrary = veSdkObj.optBoolean("supportMusicLibrary", false)
            }
            ?: run {
                // The wildcard grants a fixed set and keeps the top-level stats value; closed
                // captions, auto cut and music library stay false here.
                if (tokenJson.optString("veSdk") == "*") {
                    supportsVeSdk = true
                    supportsPlaybackApi = true
                    supportsExportApi = true
                    postProcessingEffects = defaultEffectIds
                    supportsPiP = true
                    supportsFHD = true
                    supportsBgSeparation = true
                    supportsGarneRex = true
                } else {
                    // This return null is the only way parse yields null.
                    val veApiObj = JsonUtils.optObject(tokenJson, "veApi") ?: return null
                    // Analytics are collected only for the veSdk configurations
                    collectStats = false
                    // Only an absent sub-object means false; a sub-object without isEnabled makes
                    // getBoolean throw.
                    supportsPlaybackApi =
                        JsonUtils.optObject(veApiObj, "playbackApi")
                            ?.getBoolean("isEnabled")
                            ?: false
                    supportsExportApi =
                        JsonUtils.optObject(veApiObj, "exportApi")?.getBoolean("isEnabled")
                            ?: false
                    supportsFHD = veApiObj.optBoolean("supportsFHD", false)
                    veApiObj.optJSONArray("ppEffects")?.let { ppEffectsArray ->
                        postProcessingEffects =
                            List(ppEffectsArray.length()) { ppEffectsArray.getLong(it) }
                    }
                }
            }
        // toMutableSet drops repeated effect ids, e.g. [5, 5, 7] becomes {5, 7}.
        return EditorLicense(
            clientId = clientId,
            collectAnalytics = collectStats,
            timeBombInfo = timeBombInfo,
            supportsFaceAR = faceArSupported,
            maxFaces = maxFaces,
            postProcessingEffects = postProcessingEffects.toMutableSet(),
            alveVoUrl = alveVoUrl,
            supportsPip = supportsPiP,
            isPlatformSupported = androidSupported,
            supportsFHD = supportsFHD,
            supportsBgSeparation = supportsBgSeparation,
            supportsGarneRex = supportsGarneRex,
            supportsVeSdk = supportsVeSdk,
            supportsPlaybackApi = supportsPlaybackApi,
            supportsExportApi = supportsExportApi,
            supportsClosedCaptions = supportClosedCaptions,
            supportsAutoCut = supportAutoCut,
            supportsMusicLibrary = supportMusicLibrary
        )
    }

    /**
     * JSONObject throws JSONException for text that is not a JSON object.
     */
    fun parse(rawTokenJson: String): EditorLicense? {
        return parseConfig(JSONObject(rawTokenJson))
    }
}
