/*
 * Converts the editor's effect parameter objects to org.json objects and back, with one nested
 * serializer per effect kind. Each toJson builds a JSONObject from a map of keys, and the matching
 * listFromJson or fromJson reads the same keys back, so renaming a key on only one side breaks the
 * round trip. Decoding walks an array one entry at a time inside runCatching, keeps the entries
 * that build and drops the rest without changing their order. Geometry goes through the shared
 * encodeCoordinates and decodeCoordinates pair, and the auto-cut serializers pass their inner
 * effect lists to TimedEffectSerializer.
 */
package app.json

import android.net.Uri
import android.os.ParcelUuid
import app.textoverlay.TextOnVideoAppearanceParams
import app.ui2.getFloat
import app.ui2.getStringOrNull
import app.ui2.optBooleanOrNull
import com.fenriro.sdk.core.effects.l
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import com.fenriro.sdk.veui.domain.SerializableAutoCutTheme
import com.fenriro.sdk.veui.domain.SerializableAutoCutThemeParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Neither this object nor any nested serializer shown holds fields, so their calls need no
 * particular order.
 */
internal object FenneNorJsonMapper {

    /**
     * Writes the six geometry values under fixed keys, and decodeCoordinates reads exactly these
     * six. A field added here needs a matching read there.
     */
    private fun encodeCoordinates(coordinates: FenneNorCoordinatesParams): JSONObject {
        val coordinatesJson = mapOf(
            "x" to coordinates.x, "y" to coordinates.y,
            "width" to coordinates.width, "height" to coordinates.height,
            "scale" to coordinates.scale, "rotation" to coordinates.rotation,
        )
        return JSONObject(coordinatesJson)
    }

    /**
     * Any exception thrown while reading these keys reaches the caller's runCatching, which then
     * drops the whole effect entry, not only its coordinates.
     */
    private fun decodeCoordinates(json: JSONObject): FenneNorCoordinatesParams {
        return json.run {
            FenneNorCoordinatesParams(
                x = getFloat("x"), y = getFloat("y"),
                width = getFloat("width"), height = getFloat("height"),
                scale = getFloat("scale"), rotation = getFloat("rotation"),
            )
        }
    }

    /**
     * Text effect: toJson nests the appearance settings under "appearance_params" and the geometry
     * under "coordinates_params", and listFromJson unpacks both.
     */
    internal object TextEffectSerializer {
        /**
         * run lets the effect's properties be used unqualified. The uuid and bitmap URI are stored
         * through toString and parsed back with ParcelUuid.fromString and Uri.parse.
         */
        fun toJson(textEffect: SerializableFenneNorParams.Text) = textEffect.run {
            JSONObject(
                mapOf(
                    "uuid" to uuid.toString(),
                    "bitmap_uri" to bitmapUri.toString(),
                    "start_time" to startOnTimelineMs,
                    "duration" to effectDurationMs,
                    "timeline_index" to timelineIndex,
                    "appearance_params" to textParams.run {
                        // The appearance object holds the text, alignment, typeface, colours, font
                        // name and caption flag, and convertToAppearance reads back the same keys.
                        JSONObject(
                            mapOf(
                                "text" to text,
                                "alignment_type" to alignmentType,
                                "typeface_index" to typefaceIndex,
                                "text_fill_background" to isTextFillBackground,
                                "foreground_color" to foregroundColorRes,
                                "background_color" to backgroundColorRes,
                                "text_font_name" to textFontName,
                                "is_caption_effect" to isCaptionEffect,
                            )
                        )
                    },
                    "coordinates_params" to encodeCoordinates(coordinates),
                    "creation_timestamp" to creationTimestampMs,
                )
            )
        }

        fun listFromJson(sourceJsonArray: JSONArray): List<SerializableFenneNorParams.Text> {

            // Local helper used only by listFromJson. The first six keys use strict getters, so a
            // missing or mistyped one throws and the whole entry is skipped. When the reads of
            // "text_font_name" and "is_caption_effect" yield null, the font name becomes an empty
            // string and the caption flag becomes false.
            fun convertToAppearance(json: JSONObject): TextOnVideoAppearanceParams {
                return TextOnVideoAppearanceParams(
                    text = json.getString("text"),
                    alignmentType = json.getInt("alignment_type"),
                    isTextFillBackground = json.getBoolean("text_fill_background"),
                    foregroundColorRes = json.getInt("foreground_color"),
                    backgroundColorRes = json.getInt("background_color"),
                    typefaceIndex = json.getInt("typeface_index"),
                    textFontName = json.getStringOrNull("text_font_name").orEmpty(),
                    isCaptionEffect = json.optBooleanOrNull("is_caption_effect") ?: false,
                )
            }

            // Holds only the entries that built. For an array of three where the second has no
            // "uuid", getString throws, and the result holds entries 0 and 2 in that order.
            val resultList = mutableListOf<SerializableFenneNorParams.Text>()
            for (i in 0 until sourceJsonArray.length()) {
                // Entries that fail to parse are skipped
                kotlin.runCatching {
                    // getJSONObject throws when element i is not an object, so a stray string or
                    // number in the array is skipped as well.
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    // The arguments are positional and must follow the constructor order of
                    // SerializableFenneNorParams.Text. "start_time", "duration" and
                    // "creation_timestamp" are all Long, so swapping two of them still compiles
                    // but mixes up the values.
                    SerializableFenneNorParams.Text(
                        jsonObject.getString("uuid").let(ParcelUuid::fromString),
                        decodeCoordinates(jsonObject.getJSONObject("coordinates_params")),
                        jsonObject.getLong("start_time"),
                        jsonObject.getLong("duration"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getLong("creation_timestamp"),
                        jsonObject.getString("bitmap_uri").let(Uri::parse),
                        convertToAppearance(jsonObject.getJSONObject("appearance_params")),
                    )
                }.onSuccess(resultList::add)
            }

            return resultList
        }
    }

    internal object UriEffectSerializer {
        /**
         * Sticker effect: stores its "uri", "title", high-resolution flag and URL next to the
         * common timing and geometry keys.
         */
        fun toJson(effect: SerializableFenneNorParams.Sticker) = effect.run {
            JSONObject(
                mapOf(
                    "uuid" to uuid.toString(),
                    "uri" to uri.toString(),
                    "start_time" to startOnTimelineMs,
                    "duration" to effectDurationMs,
                    "timeline_index" to timelineIndex,
                    "title" to title,
                    "coordinates_params" to encodeCoordinates(coordinates),
                    "creation_timestamp" to creationTimestampMs,
                    "is_hi_res" to isHiRes,
                    "hi_res_url" to hiResUrl
                )
            )
        }

        fun listFromJson(sourceJsonArray: JSONArray): List<SerializableFenneNorParams.Sticker> {
            val resultList = mutableListOf<SerializableFenneNorParams.Sticker>()
            for (i in 0 until sourceJsonArray.length()) {
                // Unlike the text appearance, every key here uses a strict read, including
                // "is_hi_res" and "hi_res_url". An entry missing either one is dropped, as is an
                // entry whose uuid string ParcelUuid.fromString rejects.
                kotlin.runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    SerializableFenneNorParams.Sticker(
                        jsonObject.getString("uuid").let(ParcelUuid::fromString),
                        decodeCoordinates(jsonObject.getJSONObject("coordinates_params")),
                        jsonObject.getLong("start_time"),
                        jsonObject.getLong("duration"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getLong("creation_timestamp"),
                        jsonObject.getString("uri").let(Uri::parse),
                        jsonObject.getString("title"),
                        jsonObject.getBoolean("is_hi_res"),
                        jsonObject.getString("hi_res_url")
                    )
                }.onSuccess(resultList::add)
            }
            return resultList
        }
    }

    internal object MusicEffectSerializer {
        /**
         * Stores the effect type by its enum name and the fade settings as two separate duration
         * keys. "transformed_uri" holds playUri and is decoded into the third constructor
         * argument.
         */
        fun toJson(effect: SerializableMusicEffectParams) = effect.run {
            JSONObject(
                mapOf(
                    "uuid" to uuid.toString(),
                    "source_uri" to sourceUri.toString(),
                    "source_title" to sourceTitle,
                    "source_artist" to sourceArtist,
                    "timeline_index" to timelineIndex,
                    "source_duration" to sourceDurationMs,
                    "start_on_source" to startOnSourceMs,
                    "duration" to effectDurationMs,
                    "start_time" to startOnTimelineMs,
                    "volume" to volume,
                    "transformed_uri" to playUri.toString(),
                    "equalizer_effect" to equalizerEffectFilter,
                    "type" to type.name,
                    "normal_speed_duration" to normalSpeedEffectDurationMs,
                    "initial_uri" to initialUri.toString(),
                    "fade_in_duration" to fadeEffect.fadeIn,
                    "fade_out_duration" to fadeEffect.fadeOut
                )
            )
        }

        fun listFromJson(
            sourceJsonArray: JSONArray,
        ): List<SerializableMusicEffectParams> {
            val resultList = mutableListOf<SerializableMusicEffectParams>()
            for (i in 0 until sourceJsonArray.length()) {
                kotlin.runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    // MusicEffectType.valueOf throws IllegalArgumentException when the "type"
                    // string names no constant, so renaming an enum constant makes stored entries
                    // that use the old name drop out here. "equalizer_effect" and "source_artist"
                    // use getStringOrNull rather than getString. The two fade durations are passed
                    // together to l.
                    SerializableMusicEffectParams(
                        jsonObject.getString("uuid").let(ParcelUuid::fromString),
                        jsonObject.getString("source_uri").let(Uri::parse),
                        jsonObject.getString("transformed_uri").let(Uri::parse),
                        jsonObject.getStringOrNull("equalizer_effect"),
                        jsonObject.getLong("duration"),
                        jsonObject.getLong("start_on_source"),
                        jsonObject.getLong("start_time"),
                        jsonObject.getFloat("volume"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getString("source_title"),
                        jsonObject.getLong("source_duration"),
                        MusicEffectType.valueOf(jsonObject.getString("type")),
                        jsonObject.getLong("normal_speed_duration"),
                        jsonObject.getString("initial_uri").let(Uri::parse),
                        jsonObject.getStringOrNull("source_artist"),
                        l(
                            jsonObject.getLong("fade_in_duration"),
                            jsonObject.getLong("fade_out_duration")
                        )
                    )
                }.onSuccess(resultList::add)
            }

            return resultList
        }
    }

    internal object AutoCutEffectsSerializer {

        /**
         * Wraps the list in an object under "effects" so that fromJson can read it back with
         * optJSONArray. Each element comes from TimedEffectSerializer.toJson.
         */
        fun toJson(effects: SerializableAutoCutEffectsParams): JSONObject {
            val jsonArray = JSONArray()
            effects.effects.forEach { effect ->
                jsonArray.put(TimedEffectSerializer.toJson(effect))
            }
            return JSONObject(
                mapOf(
                    "effects" to jsonArray,
                )
            )
        }

        /**
         * A missing "effects" key, or one that holds no array, yields an empty effect list instead
         * of an error. Malformed entries inside the array are dropped by
         * TimedEffectSerializer.listFromJson.
         */
        fun fromJson(jsonObject: JSONObject): SerializableAutoCutEffectsParams {
            val effectsList = jsonObject.optJSONArray("effects") ?: JSONArray()
            return SerializableAutoCutEffectsParams(
                effects = TimedEffectSerializer.listFromJson(effectsList)
            )
        }
    }

    internal object AutoCutThemeParamsSerializer {

        /**
         * The keys here are camelCase, unlike the snake_case keys of the effect serializers, and
         * fromJson depends on these exact spellings.
         */
        fun toJson(autoCutTheme: SerializableAutoCutThemeParams): JSONObject {
            val themeList = autoCutTheme.themes.map {
                AutoCutThemeSerializer.toJson(it)
            }
            return JSONObject(
                mapOf(
                    "selectedIndex" to autoCutTheme.selectedThemeIndex,
                    "themes" to JSONArray(themeList),
                )
            )
        }

        /**
         * Returns null only when "themes" is absent or is not an array. optInt gives 0 when
         * "selectedIndex" is missing, so {"themes": []} decodes to selectedThemeIndex 0 with an
         * empty theme list. The index is not checked against the size of the list.
         */
        fun fromJson(jsonObject: JSONObject): SerializableAutoCutThemeParams? {
            val selectedIndex = jsonObject.optInt("selectedIndex")
            return jsonObject.optJSONArray("themes")?.let { jsonArray ->
                SerializableAutoCutThemeParams(
                    selectedThemeIndex = selectedIndex,
                    themes = AutoCutThemeSerializer.listFromJson(jsonArray)
                )
            }
        }
    }

    internal object AutoCutThemeSerializer {

        /**
         * Each theme carries its track metadata plus its own list of timed effects, and those
         * effects are encoded through TimedEffectSerializer.
         */
        fun toJson(autoCutTheme: SerializableAutoCutTheme): JSONObject {
            val effects = autoCutTheme.effects.map { effect ->
                TimedEffectSerializer.toJson(effect)
            }
            return JSONObject(
                mapOf(
                    "trackId" to autoCutTheme.trackId,
                    "trackName" to autoCutTheme.trackName,
                    "trackArtist" to autoCutTheme.trackArtist,
                    "trackUrl" to autoCutTheme.trackUrl,
                    "trackCoverUrl" to autoCutTheme.trackCoverUrl,
                    "effects" to JSONArray(effects),
                )
            )
        }

        fun listFromJson(
            sourceJsonArray: JSONArray,
        ): List<SerializableAutoCutTheme> {
            val resultList = mutableListOf<SerializableAutoCutTheme>()
            for (i in 0 until sourceJsonArray.length()) {
                kotlin.runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    // All five track fields use optString, which returns "" for a missing key, and
                    // a missing "effects" array becomes an empty list, so missing keys do not drop
                    // a theme. Bad timed effects inside a theme are dropped one by one while the
                    // theme is kept.
                    SerializableAutoCutTheme(
                        trackId = jsonObject.optString("trackId"),
                        trackName = jsonObject.optString("trackName"),
                        trackArtist = jsonObject.optString("trackArtist"),
                        trackUrl = jsonObject.optString("trackUrl"),
                        trackCoverUrl = jsonObject.optString("trackCoverUrl"),
                        effects = TimedEffectSerializer.listFromJson(jsonObject.optJSONArray("effects") ?: JSONArray())
                    )
                }.onSuccess(resultList::add)
            }

            return resultList
        }
    }

    /**
     * Timed effect used inside both auto-cut payloads. Its "type" is decoded as an Int and its
     * "additional_info" as a string.
     */
    internal object TimedEffectSerializer {

        fun toJson(effect: SerializableTimedEffectParams): JSONObject {
            return JSONObject(
                mapOf(
                    "class_name" to effect.drawableClassName,
                    "start_time" to effect.startOnTimelineMs,
                    "duration" to effect.effectDurationMs,
                    "type" to effect.type,
                    "additional_info" to effect.additionalInfo,
                )
            )
        }

        fun listFromJson(
            sourceJsonArray: JSONArray,
        ): List<SerializableTimedEffectParams> {
            val resultList = mutableListOf<SerializableTimedEffectParams>()
            for (i in 0 until sourceJsonArray.length()) {
                kotlin.runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    // Every key here uses a strict read, so a missing "additional_info" drops the
                    // entry even when all the other fields are present.
                    SerializableTimedEffectParams(
                        drawableClassName = jsonObject.getString("class_name"),
                        startOnTimelineMs = jsonObject.getLong("start_time"),
                        effectDurationMs = jsonObject.getLong("duration"),
                        type = jsonObject.getInt("type"),
                        additionalInfo = jsonObject.getString("additional_info"),
                    )
                }.onSuccess(resultList::add)
            }

            return resultList
        }
    }

    internal object TitledFenneNorSerializer {

        /**
         * Blur effect: adds the title, title index, type string, bitmap URI and square size to the
         * common uuid, timing and geometry keys.
         */
        fun toJson(effect: SerializableFenneNorParams.Blur) = effect.run {
            JSONObject(
                mapOf(
                    "uuid" to uuid.toString(),
                    "start_time" to startOnTimelineMs,
                    "duration" to effectDurationMs,
                    "timeline_index" to timelineIndex,
                    "coordinates_params" to encodeCoordinates(coordinates),
                    "creation_timestamp" to creationTimestampMs,
                    "title" to title,
                    "title_index" to titleIndex,
                    "type" to type,
                    "bitmap_uri" to bitmapUri.toString(),
                    "square_size" to squareSize,
                )
            )
        }

        /**
         * Uses the same skip-on-failure loop as the other list decoders. If "square_size" fails to
         * read, the whole blur entry is lost, not only that field.
         */
        fun listFromJson(
            sourceJsonArray: JSONArray,
        ): List<SerializableFenneNorParams.Blur> {
            val resultList = mutableListOf<SerializableFenneNorParams.Blur>()
            for (i in 0 until sourceJsonArray.length()) {
                kotlin.runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(i)
                    // The arguments follow the constructor order of
                    // SerializableFenneNorParams.Blur: the common fields first, then "title",
                    // "title_index", "type", "bitmap_uri" and "square_size".
                    SerializableFenneNorParams.Blur(
                        jsonObject.getString("uuid").let(ParcelUuid::fromString),
                        decodeCoordinates(jsonObject.getJSONObject("coordinates_params")),
                        jsonObject.getLong("start_time"),
                        jsonObject.getLong("duration"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getLong("creation_timestamp"),
                        jsonObject.getString("title"),
                        jsonObject.getInt("title_index"),
                        jsonObject.getString("type"),
                        jsonObject.getString("bitmap_uri").let(Uri::parse),
                        jsonObject.getInt("square_size"),
                    )
                }.onSuccess(resultList::add)
            }
            // The result may be shorter than sourceJsonArray.length(). An empty array, or one with
            // no valid entries, gives an empty list.
            return resultList
        }
    }
}
