/*
 * Converts StickerGifDTO to and from a JSON object with keys "id", "images" and "title". fromJson
 * scans the keys in any order into nullable locals and builds the DTO once the object closes. It
 * hands the nested images object to the Images adapter supplied by the same Moshi instance. toJson
 * writes id, images and title in that order.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StickerGifDTOJsonAdapter(moshi: Moshi) : JsonAdapter<StickerGifDTO>() {

  private val options: JsonReader.Options = JsonReader.Options.of("id", "images", "title")

  /**
   * One String adapter serves both id and title.
   */
  private val stringAdapter: JsonAdapter<String> =
    moshi.adapter<String>(String::class.java, emptySet(), "id")

  private val imagesAdapter: JsonAdapter<StickerGifDTO.Images> =
    moshi.adapter<StickerGifDTO.Images>(
      StickerGifDTO.Images::class.java, emptySet(), "images"
    )

  override fun toString(): String = "GeneratedJsonAdapter(${"StickerGifDTO"})"

  override fun fromJson(reader: JsonReader): StickerGifDTO {
    var id: String? = null
    var images: StickerGifDTO.Images? = null
    var title: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName maps id, images and title to 0, 1 and 2 by their place in options; any other
      // key returns -1 and is skipped together with its value.
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
          "id", "id",
          reader
        )
        1 -> images = imagesAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
          "images",
          "images", reader
        )
        2 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
          "title",
          "title", reader
        )
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three are required: a null read for a present key fails above, and a missing key fails
    // here.
    return StickerGifDTO(
      id = id ?: throw Util.missingProperty("id", "id", reader),
      images = images ?: throw Util.missingProperty("images", "images", reader),
      title = title ?: throw Util.missingProperty("title", "title", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: StickerGifDTO?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("images")
    imagesAdapter.toJson(writer, value.images)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.endObject()
  }
}
