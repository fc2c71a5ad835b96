/*
 * Converts CaptionsApiResponse to and from a JSON object keyed "text" and "segments". fromJson
 * stores each known value in a local as the keys arrive, and builds the result only after the
 * object closes. toJson writes both keys in that fixed order. Segment elements go through the list
 * adapter taken from the same Moshi instance.
 */
package com.fenriro.sdk.veui.data.captions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CaptionsApiResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<CaptionsApiResponse>() {

  /**
   * Its order fixes what selectName returns: 0 is text, 1 is segments, and -1 is any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text", "segments")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "text")

  private val segmentsAdapter: JsonAdapter<List<Segment>> = moshi.adapter<List<Segment>>(Types.newParameterizedType(MutableList::class.java, Segment::class.java), emptySet(), "segments")

  override fun toString(): String = "GeneratedJsonAdapter(${"CaptionsApiResponse"})"

  override fun fromJson(reader: JsonReader): CaptionsApiResponse {
    var text: String? = null
    var segments: List<Segment>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Example: {"segments":[],"x":1,"text":"hi"} yields text "hi" and an empty list; the unknown
      // key is skipped, and a repeated key keeps its last value.
      when (reader.selectName(options)) {
        0 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
            reader)
        1 -> segments = segmentsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("segments",
            "segments", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A null read for a key that is present fails above; a key that is missing entirely fails
    // here.
    return CaptionsApiResponse(
        text = text ?: throw Util.missingProperty("text", "text", reader),
        segments = segments ?: throw Util.missingProperty("segments", "segments", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CaptionsApiResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value.text)
    writer.name("segments")
    segmentsAdapter.toJson(writer, value.segments)
    writer.endObject()
  }
}
