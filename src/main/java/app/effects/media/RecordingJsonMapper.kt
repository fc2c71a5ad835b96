/*
 * Converts camera recordings to and from org.json objects with the keys uri, effects, pipApplied,
 * type, containsAudio and additionalAudioSourceUri. appendRecording and removeRecording change the
 * array passed in and return that same array. parseRecordings reads the cameraRecordings array of
 * a root object and drops entries that have no uri.
 */
package app.effects.media

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

internal object RecordingJsonMapper {

    fun appendRecording(
        recordings: JSONArray,
        params: SerializableCameraRecording,
    ): JSONArray {
        recordings.put(toJson(params))
        return recordings
    }

    fun toJsonArray(params: SerializableCameraRecording): JSONArray =
        JSONArray().apply { put(toJson(params)) }

    fun parseRecordings(rootJson: JSONObject): List<SerializableCameraRecording> {
        // A missing key, or one that does not hold an array, gives an empty list.
        val array = rootJson.optJSONArray("cameraRecordings") ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                // getJSONObject throws if an element is not an object; fromJson returns null for
                // an empty uri, and such entries are skipped.
                fromJson(array.getJSONObject(i))?.let(::add)
            }
        }
    }

    /**
     * Removes only the first entry with a matching uri; with no match the array is returned
     * unchanged.
     */
    fun removeRecording(recordings: JSONArray, uri: String): JSONArray {
        for (i in 0 until recordings.length()) {
            if (recordings.getJSONObject(i).optString("uri") == uri) {
                recordings.remove(i)
                break
            }
        }
        return recordings
    }

    fun collectEffects(recordings: JSONArray): List<String> = buildList {
        for (i in 0 until recordings.length()) {
            // Entries without an effects array are skipped. Effects from all recordings are
            // concatenated, and duplicates are kept.
            val effects = recordings.getJSONObject(i).optJSONArray("effects") ?: continue
            for (e in 0 until effects.length()) {
                add(effects.getString(e))
            }
        }
    }

    private fun toJson(recording: SerializableCameraRecording): JSONObject =
        JSONObject(
            mapOf(
                "uri" to recording.uri,
                "effects" to recording.effects,
                "pipApplied" to recording.pipApplied,
                "type" to recording.type.name,
                "containsAudio" to recording.containsAudio,
                "additionalAudioSourceUri" to recording.additionalAudioSourceUri.toString()
            )
        )

    private fun fromJson(jsonObject: JSONObject): SerializableCameraRecording? {
        val uri = jsonObject.optString("uri", "")
        val pipApplied = jsonObject.optBoolean("pipApplied", false)
        // A missing or unrecognised type name falls back to CAMERA.
        val type = RecordingType.fromName(jsonObject.optString("type", "")) ?: RecordingType.CAMERA
        val effectsArray = jsonObject.optJSONArray("effects")
        // Non-string elements become empty strings and are then filtered out, so ["a", 5] yields
        // ["a"].
        val effects = effectsArray
            ?.let { array -> List(array.length()) { array.get(it) as? String ?: "" } }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        // Recordings stored without this key are read as containing audio.
        val containsAudio = jsonObject.optBoolean("containsAudio", true)
        val additionalAudioSourceUri = jsonObject.optString("additionalAudioSourceUri", "")
            .takeIf { it.isNotEmpty() }?.let { Uri.parse(it) } ?: Uri.EMPTY
        return if (uri.isNotEmpty()) {
            SerializableCameraRecording(
                uri = uri,
                effects = effects,
                pipApplied = pipApplied,
                type = type,
                containsAudio = containsAudio,
                additionalAudioSourceUri = additionalAudioSourceUri,
            )
        } else {
            null
        }
    }
}
