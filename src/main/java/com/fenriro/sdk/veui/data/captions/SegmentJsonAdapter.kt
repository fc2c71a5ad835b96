/*
 * Reads and writes a Segment as a JSON object with keys "start", "end" and "word". fromJson
 * collects each field into a nullable local while scanning the keys in any order, then requires
 * all three once the object closes. toJson emits them in start, end, word order and rejects a null
 * Segment with NullPointerException, so nullable values need a nullSafe() wrapper.
 */
package com.fenriro.sdk.veui.data.captions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SegmentJsonAdapter(moshi: Moshi) : JsonAdapter<Segment>() {
  private val options: JsonReader.Options = JsonReader.Options.of("start", "end", "word")

  /**
   * Reused for both startMs and endMs.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(), "startMs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "word")

  override fun toString(): String = "GeneratedJsonAdapter(${"Segment"})"

  override fun fromJson(reader: JsonReader): Segment {
    var startMs: Long? = null
    var endMs: Long? = null
    var word: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Example: {"end":900,"word":"a","start":100} reads as Segment(100, 900, "a"); the indexes
      // follow the options order start, end, word, and unknown keys are skipped.
      when (reader.selectName(options)) {
        0 -> startMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startMs", "start",
            reader)
        1 -> endMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endMs", "end",
            reader)
        2 -> word = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("word", "word",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three keys must appear with non-null values, or a data error is thrown that names both
    // the property and its JSON key.
    return Segment(
        startMs = startMs ?: throw Util.missingProperty("startMs", "start", reader),
        endMs = endMs ?: throw Util.missingProperty("endMs", "end", reader),
        word = word ?: throw Util.missingProperty("word", "word", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Segment?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start")
    longAdapter.toJson(writer, value.startMs)
    writer.name("end")
    longAdapter.toJson(writer, value.endMs)
    writer.name("word")
    stringAdapter.toJson(writer, value.word)
    writer.endObject()
  }
}
