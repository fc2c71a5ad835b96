/*
 * Converts StickerGifDTO.Images to and from a JSON object whose keys "fixed_height_small" and
 * "original" map to preview and original. One GifData adapter from the Moshi instance decodes both
 * entries. Neither entry is required: a missing key leaves that field null. toJson always writes
 * both keys, preview first.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class StickerGifDTO_ImagesJsonAdapter(moshi: Moshi) : JsonAdapter<StickerGifDTO.Images>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("fixed_height_small", "original")

    /**
     * Shared by preview and original.
     */
    private val gifDataAdapter: JsonAdapter<StickerGifDTO.GifData> =
        moshi.adapter<StickerGifDTO.GifData>(
            StickerGifDTO.GifData::class.java, emptySet(), "preview"
        )

    override fun toString(): String = "GeneratedJsonAdapter(${"StickerGifDTO.Images"})"

    override fun fromJson(reader: JsonReader): StickerGifDTO.Images {
        var preview: StickerGifDTO.GifData? = null
        var original: StickerGifDTO.GifData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Whatever the GifData adapter returns, null included, is stored unchecked.
                // Example: {"original":{"url":"u"}} gives a null preview and GifData("u") as
                // original, and any other key is skipped.
                0 -> preview = gifDataAdapter.fromJson(reader)
                1 -> original = gifDataAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return StickerGifDTO.Images(
            preview = preview,
            original = original
        )
    }

    override fun toJson(writer: JsonWriter, value: StickerGifDTO.Images?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("fixed_height_small")
        // A null preview is handed to the adapter as it is.
        gifDataAdapter.toJson(writer, value.preview)
        writer.name("original")
        gifDataAdapter.toJson(writer, value.original)
        writer.endObject()
    }
}
