/*
 * Converts the trimmer's video sources and transitions to JSON and back. toJson writes the sources
 * as maps built by sourceToMap, plus the transitions as a string array. fromJson requires both
 * arrays and rebuilds them in index order. Unlike EditorParamsJsonSerializer, this serializer
 * keeps transitions across a round trip.
 */
package app.json

import android.net.Uri
import app.editor3.SerializableVideoParams
import com.fenriro.sdk.core.Rotation
import app.effects.media.RecordingType
import org.json.JSONObject

internal object TrimmerParamsJsonSerializer {

    /**
     * Produces the same keys that fromJson reads, and enum fields are stored by name so valueOf
     * can restore them.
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
        // Both lists become arrays. For example, two sources and one transition yield a
        // two-element "sources" array and a one-element "transitions" array.
        val json = mapOf(
            "sources" to params.sources.map { sourceToMap(it) }.toTypedArray(),
            "transitions" to params.transitions.toTypedArray(),
        )
        return JSONObject(json)
    }

    fun fromJson(trimmerJsonObject: JSONObject): SerializableVideoParams? {
        // A missing or malformed field in any source, or a missing transitions array, discards
        // everything already read and returns null.
        return runCatching {
            val sourcesArray = trimmerJsonObject.getJSONArray("sources")
            val sources = mutableListOf<SerializableVideoParams.SerializableVideoSourceParams>()
            repeat(sourcesArray.length()) { i ->
                val src = sourcesArray.getJSONObject(i)
                // Backslashes are removed from URI strings before parsing. The extra audio URI is
                // optional, and pipApplied and containsAudio default to false when absent.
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

            // Transitions are read back as strings in their stored order.
            val transitionsArray = trimmerJsonObject.getJSONArray("transitions")
            val transitions = mutableListOf<String>()
            repeat(transitionsArray.length()) { i ->
                transitions.add(transitionsArray.getString(i))
            }

            SerializableVideoParams(
                sources = sources,
                transitions = transitions
            )
        }.getOrNull()
    }
}
