/*
 * Reads and writes StickerGifDTO.GifData, a JSON object whose only known key is "url". Here url is
 * optional, so reading never fails for lack of it.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class StickerGifDTO_GifDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<StickerGifDTO.GifData>() {

  private val options: JsonReader.Options = JsonReader.Options.of("url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "url")

  override fun toString(): String = "GeneratedJsonAdapter(${"StickerGifDTO.GifData"})"

  override fun fromJson(reader: JsonReader): StickerGifDTO.GifData {
    var url: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // There is no null check: a null from the String adapter is stored as is, and {} also
        // yields GifData(url = null).
        0 -> url = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return StickerGifDTO.GifData(
        url = url
    )
  }

  override fun toJson(writer: JsonWriter, value: StickerGifDTO.GifData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // The key is written even when url is null, and that null is passed on to the String adapter.
    writer.name("url")
    stringAdapter.toJson(writer, value.url)
    writer.endObject()
  }
}
