/*
 * Converts the editor's list of video sources to JSON and back. sourceToMap turns each source into
 * a flat map, and toJson puts those maps in a "sources" array without writing any transitions.
 * fromJson rebuilds each source in array order and always returns an empty transitions list, so
 * transitions do not survive a round trip through this serializer.
 */
package app.json

import android.net.Uri
import app.editor3.SerializableVideoParams
import com.fenriro.sdk.core.Rotation
import app.effects.media.RecordingType
import org.json.JSONObject

object EditorParamsJsonSerializer {

    /**
     * Enum fields are stored by name so that fromJson can restore them with valueOf, and both URIs
     * are stored in their string form.
     */
    private fun sourceToMap(source: SerializableVideoParams.SerializableVideoSourceParams): Map<String, Any> {
        return mapOf<String, Any>(
            "uri" to source.sourceUri.toString(),
            "from" to source.fromPositionMs,
            "to" to source.toPositionMs,
            "duration" to source.durationMs,
            "rotation" to source.rotation.name,
            "type" to source.type.name,
            "pipApplied" to source.pipApplied,
            "additional_audio_source_uri" to source.additionalAudioSourceUri.toString(),
            "containsAudio" to source.containsAudio,
        )
    }

    fun toJson(params: SerializableVideoParams): JSONObject {
        val json = mapOf(
            "sources" to params.sources.map { sourceToMap(it) }.toTypedArray(),
        )
        return JSONObject(json)
    }

    fun fromJson(editorJsonObject: JSONObject): SerializableVideoParams? {
        // A failure on any required field, such as a missing key, a wrong type or an unknown enum
        // name, makes the whole result null rather than a partial list.
        return runCatching {
            val sourcesArray = editorJsonObject.getJSONArray("sources")
            val sources = mutableListOf<SerializableVideoParams.SerializableVideoSourceParams>()
            // Sources are appended in array index order, so the order in the JSON becomes the
            // order of the sources.
            repeat(sourcesArray.length()) { i ->
                val src = sourcesArray.getJSONObject(i)
                // Every backslash is stripped from URI strings before parsing. pipApplied and
                // containsAudio default to false, and the extra audio URI key is optional, so
                // entries without these keys still load.
                sources.add(
                    SerializableVideoParams.SerializableVideoSourceParams(
                        sourceUri = Uri.parse(src.getString("uri").replace("\\", "")),
                        fromPositionMs = src.getLong("from"),
                        toPositionMs = src.getLong("to"),
                        durationMs = src.getLong("duration"),
                        rotation = Rotation.valueOf(src.getString("rotation")),
                        type = RecordingType.valueOf(src.getString("type")),
                        pipApplied = src.optBoolean("pipApplied", false),
                        additionalAudioSourceUri = Uri.parse(src.optString("additional_audio_source_uri").replace("\\", "")),
                        containsAudio = src.optBoolean("containsAudio"),
                    )
                )
            }
            SerializableVideoParams(
                sources = sources,
                transitions = listOf()
            )
        }.getOrNull()
    }
}
