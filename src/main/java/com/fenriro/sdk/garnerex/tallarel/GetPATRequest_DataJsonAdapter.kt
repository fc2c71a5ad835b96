/*
 * Reads and writes GetPATRequest.Data as a JSON object with string fields code, text and pat. Each
 * key maps to the property of the same name. Reading is strict: a null value or a missing key for
 * any of the three fails, and unknown keys are skipped. Writing emits all three keys in a fixed
 * order.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class GetPATRequest_DataJsonAdapter(moshi: Moshi) : JsonAdapter<GetPATRequest.Data>() {
  /**
   * The index order here drives the when branches in fromJson: 0 is code, 1 is text, 2 is pat, and
   * -1 means a name not in this list.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "text", "pat")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  public override fun fromJson(reader: JsonReader): GetPATRequest.Data {
    var code: String? = null
    var text: String? = null
    var pat: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value, and an explicit JSON null throws instead of
        // leaving the field unset.
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
            reader)
        2 -> pat = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pat", "pat", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Required keys are checked only after the object is fully consumed, so
    // {"code":"1","text":"x"} fails on pat here.
    reader.endObject()
    return GetPATRequest.Data(
        code = code ?: throw Util.missingProperty("code", "code", reader),
        text = text ?: throw Util.missingProperty("text", "text", reader),
        pat = pat ?: throw Util.missingProperty("pat", "pat", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: GetPATRequest.Data?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("text")
    stringAdapter.toJson(writer, value.text)
    writer.name("pat")
    stringAdapter.toJson(writer, value.pat)
    writer.endObject()
  }

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("GetPATRequest.Data").append(')')
    }
}
