/*
 * Converts SelectedTracksRequestBody to and from a JSON object whose one key "ids" holds a string
 * list, and hands the list itself to a Moshi list adapter. Reading matches each key against
 * precomputed options, skips any other key, and builds the body only after the object is closed.
 */
package com.fenriro.sdk.ve.data.autocut

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SelectedTracksRequestBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<SelectedTracksRequestBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ids")

    private val stringListAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "ids")

    override fun toString(): String {
        return "GeneratedJsonAdapter(${"SelectedTracksRequestBody"})"
    }

    override fun fromJson(reader: JsonReader): SelectedTracksRequestBody {
        var ids: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of the matching option, so 0 means "ids" and -1 means
            // an unknown key, whose name and value are both skipped.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    ids = stringListAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ids", "ids", reader)
                }
            }
        }
        reader.endObject()
        // If "ids" never appeared, missingProperty raises an error; an explicit JSON null was
        // already rejected above.
        return SelectedTracksRequestBody(ids ?: throw Util.missingProperty("ids", "ids", reader))
    }

    override fun toJson(writer: JsonWriter, value: SelectedTracksRequestBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ids")
        stringListAdapter.toJson(writer, value.ids)
        writer.endObject()
    }
}
