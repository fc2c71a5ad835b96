/*
 * Reads and writes GetPatRequestParams, whose method may be omitted in JSON and then takes the
 * class default. A bitmask records whether method was read. If it was, the primary constructor is
 * called directly. If not, the default-filling constructor is found by reflection, cached and
 * called with the mask. params is always required, and unknown keys are skipped.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.GetPatRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.RequestPATParams
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class GetPATRequest_GetPatRequestParamsJsonAdapter(moshi: Moshi) :
    JsonAdapter<GetPatRequestParams>() {
  private val options: JsonReader.Options = JsonReader.Options.of("method", "params")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "method")

  private val requestPATParamsAdapter: JsonAdapter<RequestPATParams> =
      moshi.adapter(RequestPATParams::class.java, emptySet(), "params")

  /**
   * This is volatile so a constructor cached by one thread is visible to others. If two threads
   * race, both look up the constructor and one overwrites the other's cached copy.
   */
  @Volatile
  private var constructorRef: Constructor<GetPatRequestParams>? = null

  public override fun fromJson(reader: JsonReader): GetPATRequest.GetPatRequestParams {
    var method: String? = null
    var params: RequestPATParams? = null
    // Bit 0 set means method was not read and must take its default; starting at -1 sets every
    // bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method", "method",
              reader)
          // Clearing bit 0 marks method as supplied, for example -1 becomes 0xfffffffe, which is
          // -2.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> params = requestPATParamsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("params",
            "params", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals -2 only when method was read, so the cast below cannot meet null and no
    // default is needed.
    if (mask0 == 0xfffffffe.toInt()) {
      return GetPATRequest.GetPatRequestParams(
          method = method as String,
          params = params ?: throw Util.missingProperty("params", "params", reader)
      )
    }
    val localConstructor: Constructor<GetPatRequestParams>? = this.constructorRef
    return if (localConstructor == null) {
      // The trailing Int and marker parameters belong to the constructor that fills defaults for
      // set mask bits; null is passed as the marker argument.
      val constructor = GetPatRequestParams::class.java.getDeclaredConstructor(String::class.java,
          RequestPATParams::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructor
      constructor.newInstance(
          method,
          params ?: throw Util.missingProperty("params", "params", reader),
          mask0,
          null
      )
    } else {
      localConstructor.newInstance(
          method,
          params ?: throw Util.missingProperty("params", "params", reader),
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: GetPATRequest.GetPatRequestParams?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("method")
    stringAdapter.toJson(writer, value.method)
    writer.name("params")
    requestPATParamsAdapter.toJson(writer, value.params)
    writer.endObject()
  }

  public override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter(").append("GetPATRequest.GetPatRequestParams").append(')')
    }
}
