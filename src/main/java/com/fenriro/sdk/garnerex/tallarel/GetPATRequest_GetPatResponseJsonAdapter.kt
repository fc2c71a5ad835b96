/*
 * Reads and writes GetPatResponse as a JSON object with data and error keys, delegating each to
 * the adapter for its type. Unlike the sibling adapters, no key is required and a missing key
 * leaves that field null. Unknown keys are skipped.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.Data
import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.GetPatResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class GetPATRequest_GetPatResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<GetPatResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data", "error")

  private val dataAdapter: JsonAdapter<GetPATRequest.Data> =
      moshi.adapter(GetPATRequest.Data::class.java, emptySet(), "data")

  /**
   * Both delegate adapters come from the Moshi instance given to the constructor, so it must be
   * able to supply one for Error as well as for Data.
   */
  private val errorAdapter: JsonAdapter<Error> = moshi.adapter(Error::class.java, emptySet(),
      "error")

  public override fun fromJson(reader: JsonReader): GetPATRequest.GetPatResponse {
    var data: Data? = null
    var error: Error? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check here, so a response with neither key is accepted, and a repeated
        // key keeps the last value read.
        0 -> data = dataAdapter.fromJson(reader)
        1 -> error = errorAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetPATRequest.GetPatResponse(
        data = data,
        error = error
    )
  }

  public override fun toJson(writer: JsonWriter, value: GetPATRequest.GetPatResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    // Both keys are always written, and each field is handed to its delegate even when it is null.
    dataAdapter.toJson(writer, value.data)
    writer.name("error")
    errorAdapter.toJson(writer, value.error)
    writer.endObject()
  }

  public override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("GetPATRequest.GetPatResponse").append(')')
    }
}
