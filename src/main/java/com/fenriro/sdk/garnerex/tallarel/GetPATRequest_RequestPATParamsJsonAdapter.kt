/*
 * Reads and writes RequestPATParams, mapping the JSON keys custom_id, license and token to
 * customId, license and token. All three are required non-null strings. A JSON null fails at its
 * key, a missing key fails after the object ends, and unknown keys are skipped. Writing always
 * emits the three keys in that order.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.RequestPATParams
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class GetPATRequest_RequestPATParamsJsonAdapter(moshi: Moshi) :
    JsonAdapter<RequestPATParams>() {
  /**
   * Each name's index matches a when branch: 0 is custom_id, 1 is license, 2 is token.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("custom_id", "license", "token")

  /**
   * One String adapter serves all three fields; "customId" is only the label given to the lookup.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "customId")

  public override fun fromJson(reader: JsonReader): GetPATRequest.RequestPATParams {
    var customId: String? = null
    var license: String? = null
    var token: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Errors name both the Kotlin property and the JSON key, such as customId and custom_id.
        0 -> customId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customId",
            "custom_id", reader)
        1 -> license = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("license",
            "license", reader)
        2 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checks run after endObject, so an object holding only custom_id and license fails on token.
    return GetPATRequest.RequestPATParams(
        customId = customId ?: throw Util.missingProperty("customId", "custom_id", reader),
        license = license ?: throw Util.missingProperty("license", "license", reader),
        token = token ?: throw Util.missingProperty("token", "token", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: GetPATRequest.RequestPATParams?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("custom_id")
    stringAdapter.toJson(writer, value.customId)
    writer.name("license")
    stringAdapter.toJson(writer, value.license)
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.endObject()
  }

  public override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("GetPATRequest.RequestPATParams").append(')')
    }
}
