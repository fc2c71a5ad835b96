/*
 * Persists one video-editing session as a single JSON object on disk, with each feature stored
 * under its own top-level key such as "textOnVideo", "cameraRecordings" or "trimmer". Every public
 * writer goes through editJsonFile, which takes the one-permit semaphore, loads the whole file and
 * lets a block change keys in memory. When that block calls writeJsonFile, the file is replaced
 * through a temporary sibling. Readers use the private readJsonFile, which holds the same
 * semaphore only for the load, then decode one key with a per-feature serializer, returning null,
 * an empty list or a default when the key is absent. Because the semaphore is not reentrant, no
 * code running inside an edit block may call back into this object.
 */
package app.json

import android.util.Log
import app.captions2.Language
import app.editor3.EditorColor
import app.editor3.SerializableVideoParams
import app.effects.media.RecordingJsonMapper
import app.effects.media.SerializableCameraRecording
import app.effects.media.SerializableCameraTrackParams
import app.ui2.readJsonFile
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.SerializableAutoCutEffectsParams
import com.fenriro.sdk.veui.domain.SerializableAutoCutThemeParams
import com.fenriro.sdk.veui.domain.SerializableEffectParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import files.writeAll
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.concurrent.Semaphore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The object holds no state besides the semaphore, so all callers in the process share one lock
 * whatever file they pass, and edits to two different session files still wait for each other.
 */
object SessionJsonSerializer {

    // Guards reads and read-modify-write cycles of the session file
    private val lock = Semaphore(1)

    /**
     * Carries data between writeEditorEffects and readEditorEffects; objectEffects mixes texts,
     * stickers and blurs, which are stored under three separate keys and come back grouped by
     * type.
     */
    data class SerializedEditorEffects(
        val color: EditorColor?,
        val videoVolume: Float,
        val additionalSourceVolume: Float,
        val musicEffects: List<SerializableMusicEffectParams>,
        val objectEffects: List<SerializableFenneNorParams>,
        val visualEffects: List<SerializableTimedEffectParams>,
        val autoCutEffects: SerializableAutoCutEffectsParams,
    )

    // Writes the pretty-printed JSON to a sibling file and renames it over the session file; called while the lock is already held
    private fun JSONObject.writeJsonFile(out: File) {
        try {
            // Writing to a sibling first means a failed write leaves the previous session file in
            // place rather than a truncated one.
            val tmp = File(out.path + ".tmp")
            RandomAccessFile(tmp, "rw").use {
                // A leftover .tmp from an earlier failed attempt may be longer than the new
                // content; truncating to zero keeps its tail from surviving after the new bytes.
                it.setLength(0)
                // An indent of 2 keeps the stored file readable, and the encoding is fixed to
                // UTF-8 rather than the platform default.
                val bytes = toString(2).toByteArray(StandardCharsets.UTF_8)
                it.writeAll(bytes)
            }
            // renameTo reports failure by returning false instead of throwing, so it is turned
            // into an IOException to reach the same log path; the .tmp file then stays on disk.
            if (!tmp.renameTo(out)) throw IOException("Can not replace session file")
        } catch (e: IOException) {
            // Failures are only logged, so callers of the public writers get no signal that the
            // session was not saved.
            Log.e("SessionJsonSerializer", "Can not serialize session", e)
        }
    }

    /**
     * Runs one read-modify-write cycle under the lock. The block receives the parsed object as its
     * receiver and must call writeJsonFile itself for its changes to be persisted, since nothing
     * here saves them.
     */
    private fun editJsonFile(file: File, write: JSONObject.() -> Unit) {
        try {
            lock.acquire()
        } catch (e: InterruptedException) {
            // Restoring the interrupt flag keeps the interruption visible to the caller; the edit
            // is skipped entirely and nothing is written.
            Thread.currentThread().interrupt()
            Log.w("SessionJsonSerializer", e)
            return
        }
        try {
            // This resolves to the imported File extension, not the private readJsonFile below.
            // That one takes the file as a parameter and would try to take the same single permit
            // again, blocking forever.
            file.readJsonFile().apply(write)
        } catch (e: Exception) {
            // Any exception from parsing, the edit block or a serializer is logged and swallowed,
            // leaving the file as it was unless writeJsonFile already ran.
            Log.w("SessionJsonSerializer", e)
        } finally {
            // Released in finally so that a failing edit cannot leave the permit taken and freeze
            // every later read and write.
            lock.release()
        }
    }

    /**
     * JSONObject.put removes the key when given null, so passing null deletes the entry rather
     * than storing a JSON null. For example, clearCameraRecordings relies on this to drop
     * "cameraRecordings".
     */
    private fun JSONObject.writeNullable(key: String, value: Any?) {
        put(key, value)
    }

    /**
     * Replaces one top-level key and saves the file in a single locked cycle, so a concurrent
     * writer of another key cannot overwrite this change with a stale copy.
     */
    private fun atomicReadWrite(file: File, key: String, value: Any?) {
        editJsonFile(file) {
            writeNullable(key, value)
            writeJsonFile(file)
        }
    }

    /**
     * crossinline is required because edit is invoked inside the non-inline lambda handed to
     * editJsonFile, where a non-local return could not work.
     */
    private inline fun editJsonAndWrite(out: File, crossinline edit: JSONObject.() -> Unit) {
        editJsonFile(out) {
            edit()
            writeJsonFile(out)
        }
    }

    /**
     * Holds the lock only while loading, so the returned object is a fresh snapshot and changing
     * it does not touch the file.
     */
    private fun readJsonFile(out: File): JSONObject {
        // acquire sits outside the try, so an interruption throws InterruptedException straight to
        // the caller and the finally release is never reached.
        lock.acquire()
        return try {
            // A missing file and a zero-length file both read as an empty object, so every reader
            // then takes its fallback path.
            if (out.exists() && out.length() > 0)
                JSONObject(out.readText())
            else
                JSONObject()
        } catch (e: JSONException) {
            // Malformed JSON is treated like an empty session. An IOException from readText is not
            // caught here and propagates after the lock is released.
            Log.w("SessionJsonSerializer", e)
            JSONObject()
        } finally {
            lock.release()
        }
    }

    // ---- public API ----

    fun writeEditorEffects(out: File, dataBuilder: () -> SerializedEditorEffects) {
        editJsonAndWrite(out) {
            // dataBuilder runs while the lock is held, so it must not call any other method of
            // this object or it will wait on the semaphore forever.
            val data = dataBuilder()
            // A null color leaves any stored "colorOnVideo" untouched rather than removing it. The
            // lists below are always replaced, and an empty list writes an empty array.
            data.color?.let { serializable ->
                writeNullable("colorOnVideo", ColorJsonSerializer.toJson(serializable))
            }
            writeNullable("volume", VolumeJsonSerializer.toJson(data.videoVolume))
            writeNullable("additionalVolume", VolumeSettingsJson.volumeToJson(data.additionalSourceVolume))
            writeNullable(
                key = "musicOnVideo",
                data.musicEffects.filterIsInstance<SerializableMusicEffectParams>()
                    .toJsonArray { FenneNorJsonMapper.MusicEffectSerializer.toJson(it) }
            )
            // objectEffects is split by subtype across three keys; entries of any other
            // SerializableFenneNorParams subtype are not written anywhere.
            writeNullable(
                key = "textOnVideo",
                data.objectEffects.filterIsInstance<SerializableFenneNorParams.Text>()
                    .toJsonArray { FenneNorJsonMapper.TextEffectSerializer.toJson(it) }
            )
            writeNullable(
                key = "gifOnVideo",
                data.objectEffects.filterIsInstance<SerializableFenneNorParams.Sticker>()
                    .toJsonArray { FenneNorJsonMapper.UriEffectSerializer.toJson(it) }
            )
            writeNullable(
                key = "pixelateOnVideo",
                data.objectEffects.filterIsInstance<SerializableFenneNorParams.Blur>()
                    .toJsonArray { FenneNorJsonMapper.TitledFenneNorSerializer.toJson(it) }
            )
            writeNullable(
                key = "timedEffectsOnVideo",
                data.visualEffects.filterIsInstance<SerializableTimedEffectParams>()
                    .toJsonArray { FenneNorJsonMapper.TimedEffectSerializer.toJson(it) }
            )
            writeNullable("autocut", FenneNorJsonMapper.AutoCutEffectsSerializer.toJson(data.autoCutEffects))
        }
    }

    /**
     * Every missing key falls back to a neutral value: both volumes to 1f, lists to empty, autocut
     * to a default-constructed SerializableAutoCutEffectsParams and color to null.
     */
    fun readEditorEffects(out: File): SerializedEditorEffects {
        val json = readJsonFile(out)

        val color: EditorColor? = json.optJSONObject("colorOnVideo")?.let { ColorJsonSerializer.fromJson(it) }
        val video: Float = json.optJSONObject("volume")?.let { VolumeJsonSerializer.fromJson(it) } ?: 1f
        val additional: Float =
            json.optJSONObject("additionalVolume")?.let { VolumeSettingsJson.volumeFromJson(it) } ?: 1f

        val texts: List<SerializableFenneNorParams.Text> =
            FenneNorJsonMapper.TextEffectSerializer.listFromJson(json.optJSONArray("textOnVideo") ?: JSONArray())
        val gifs: List<SerializableFenneNorParams.Sticker> =
            FenneNorJsonMapper.UriEffectSerializer.listFromJson(json.optJSONArray("gifOnVideo") ?: JSONArray())
        val pixels: List<SerializableFenneNorParams.Blur> =
            FenneNorJsonMapper.TitledFenneNorSerializer.listFromJson(json.optJSONArray("pixelateOnVideo") ?: JSONArray())
        val music: List<SerializableMusicEffectParams> =
            FenneNorJsonMapper.MusicEffectSerializer.listFromJson(json.optJSONArray("musicOnVideo") ?: JSONArray())
        val timed: List<SerializableTimedEffectParams> =
            FenneNorJsonMapper.TimedEffectSerializer.listFromJson(json.optJSONArray("timedEffectsOnVideo") ?: JSONArray())

        val autocutJson = json.optJSONObject("autocut")
        val autocutParams: SerializableAutoCutEffectsParams =
            if (autocutJson == null) SerializableAutoCutEffectsParams()
            else FenneNorJsonMapper.AutoCutEffectsSerializer.fromJson(autocutJson)

        // Concatenation groups entries by type, so a saved list [sticker A, text B, blur C] reads
        // back as [text B, sticker A, blur C].
        val objectEffects: List<SerializableFenneNorParams> = texts + gifs + pixels

        return SerializedEditorEffects(
            color = color,
            videoVolume = video,
            additionalSourceVolume = additional,
            musicEffects = music,
            objectEffects = objectEffects,
            visualEffects = timed,
            autoCutEffects = autocutParams
        )
    }

    /**
     * Overwrites all three object-effect keys; a type with no entries in effects ends up as an
     * empty array rather than keeping its old contents.
     */
    fun writeObjectEffects(out: File, effects: Iterable<SerializableFenneNorParams>) {
        editJsonAndWrite(out) {
            writeNullable(
                "textOnVideo",
                effects.filterIsInstance<SerializableFenneNorParams.Text>()
                    .toJsonArray { FenneNorJsonMapper.TextEffectSerializer.toJson(it) }
            )
            writeNullable(
                "gifOnVideo",
                effects.filterIsInstance<SerializableFenneNorParams.Sticker>()
                    .toJsonArray { FenneNorJsonMapper.UriEffectSerializer.toJson(it) }
            )
            writeNullable(
                "pixelateOnVideo",
                effects.filterIsInstance<SerializableFenneNorParams.Blur>()
                    .toJsonArray { FenneNorJsonMapper.TitledFenneNorSerializer.toJson(it) }
            )
        }
    }

    /**
     * Inserts or replaces a single object effect in the list for its type, matching on uuid,
     * without touching the other two lists.
     */
    fun writeFenneNor(out: File, fenneNorParams: SerializableFenneNorParams) {
        editJsonFile(out) {
            when (fenneNorParams) {
                is SerializableFenneNorParams.Blur -> {
                    val list: MutableList<SerializableFenneNorParams.Blur> =
                        FenneNorJsonMapper.TitledFenneNorSerializer.listFromJson(optJSONArray("pixelateOnVideo") ?: JSONArray())
                            .toMutableList()
                    // find returns the first entry with the same uuid. For a stored list [a, b],
                    // an incoming b' replaces b in place to give [a, b']. An unknown c is appended
                    // to give [a, b, c].
                    val found = list.withIndex().find { it.value.uuid == fenneNorParams.uuid }

                    if (found != null) {
                        list[found.index] = fenneNorParams
                    } else {
                        list.add(fenneNorParams)
                    }
                    writeNullable(
                        "pixelateOnVideo",
                        list.filterIsInstance<SerializableFenneNorParams.Blur>()
                            .toJsonArray { FenneNorJsonMapper.TitledFenneNorSerializer.toJson(it) }
                    )
                }

                is SerializableFenneNorParams.Sticker -> {
                    val list: MutableList<SerializableFenneNorParams.Sticker> =
                        FenneNorJsonMapper.UriEffectSerializer.listFromJson(optJSONArray("gifOnVideo") ?: JSONArray())
                            .toMutableList()
                    val found = list.withIndex().find { it.value.uuid == fenneNorParams.uuid }

                    if (found != null) {
                        list[found.index] = fenneNorParams
                    } else {
                        list.add(fenneNorParams)
                    }
                    writeNullable(
                        "gifOnVideo",
                        list.filterIsInstance<SerializableFenneNorParams.Sticker>()
                            .toJsonArray { FenneNorJsonMapper.UriEffectSerializer.toJson(it) }
                    )
                }

                is SerializableFenneNorParams.Text -> {
                    val list: MutableList<SerializableFenneNorParams.Text> =
                        FenneNorJsonMapper.TextEffectSerializer.listFromJson(optJSONArray("textOnVideo") ?: JSONArray())
                            .toMutableList()
                    val found = list.withIndex().find { it.value.uuid == fenneNorParams.uuid }

                    if (found != null) {
                        list[found.index] = fenneNorParams
                    } else {
                        list.add(fenneNorParams)
                    }
                    writeNullable(
                        "textOnVideo",
                        list.filterIsInstance<SerializableFenneNorParams.Text>()
                            .toJsonArray { FenneNorJsonMapper.TextEffectSerializer.toJson(it) }
                    )
                }

                else -> Unit
            }
            // Runs after every branch, so even an unhandled subtype rewrites the file with
            // unchanged content.
            writeJsonFile(out)
        }
    }

    fun writeMusicEffects(out: File, effects: Iterable<SerializableMusicEffectParams>) {
        editJsonAndWrite(out) {
            writeNullable(
                "musicOnVideo",
                effects.filterIsInstance<SerializableMusicEffectParams>()
                    .toJsonArray { FenneNorJsonMapper.MusicEffectSerializer.toJson(it) }
            )
        }
    }

    fun writeMusicEffectsFrom(out: File, effectsBuilder: () -> Iterable<SerializableMusicEffectParams>) {
        editJsonAndWrite(out) {
            // Unlike writeMusicEffects, the effects are built inside the locked cycle, so
            // effectsBuilder must not call back into this object.
            val effects = effectsBuilder.invoke()
            writeNullable(
                "musicOnVideo",
                effects.filterIsInstance<SerializableMusicEffectParams>()
                    .toJsonArray { FenneNorJsonMapper.MusicEffectSerializer.toJson(it) }
            )
        }
    }

    fun writeTimedEffects(out: File, effects: Iterable<SerializableTimedEffectParams>) {
        editJsonAndWrite(out) {
            writeNullable(
                "timedEffectsOnVideo",
                effects.filterIsInstance<SerializableTimedEffectParams>()
                    .toJsonArray { FenneNorJsonMapper.TimedEffectSerializer.toJson(it) }
            )
        }
    }

    fun readMusicEffects(out: File): List<SerializableMusicEffectParams> {
        val array = readJsonFile(out).optJSONArray("musicOnVideo") ?: JSONArray()
        return FenneNorJsonMapper.MusicEffectSerializer.listFromJson(array)
    }

    fun readBlurEffects(out: File): List<SerializableFenneNorParams.Blur> {
        val array = readJsonFile(out).optJSONArray("pixelateOnVideo") ?: JSONArray()
        return FenneNorJsonMapper.TitledFenneNorSerializer.listFromJson(array)
    }

    /**
     * The result is ordered texts, stickers, music, timed effects, then blurs, whatever order they
     * were written in.
     */
    fun readEffects(out: File): List<SerializableEffectParams> {
        val json = readJsonFile(out)
        val texts: List<SerializableEffectParams> =
            FenneNorJsonMapper.TextEffectSerializer.listFromJson(json.optJSONArray("textOnVideo") ?: JSONArray())
        val gifs: List<SerializableEffectParams> =
            FenneNorJsonMapper.UriEffectSerializer.listFromJson(json.optJSONArray("gifOnVideo") ?: JSONArray())
        val music: List<SerializableEffectParams> =
            FenneNorJsonMapper.MusicEffectSerializer.listFromJson(json.optJSONArray("musicOnVideo") ?: JSONArray())
        val timed: List<SerializableEffectParams> =
            FenneNorJsonMapper.TimedEffectSerializer.listFromJson(json.optJSONArray("timedEffectsOnVideo") ?: JSONArray())
        val pixels: List<SerializableEffectParams> =
            FenneNorJsonMapper.TitledFenneNorSerializer.listFromJson(json.optJSONArray("pixelateOnVideo") ?: JSONArray())

        return buildList {
            addAll(texts)
            addAll(gifs)
            addAll(music)
            addAll(timed)
            addAll(pixels)
        }
    }

    fun writeCaptionsLanguage(out: File, captionsLanguage: Language?) {
        // A null language removes "captionsMetadata", so hasCaptionsLanguage returns false
        // afterwards and readCaptionsLanguage yields its default.
        atomicReadWrite(out, "captionsMetadata", captionsLanguage?.let(CaptionsLanguageJsonSerializer::toJson))
    }

    fun readCaptionsLanguage(out: File, defaultLanguage: Language): Language {
        return readJsonFile(out).optJSONObject("captionsMetadata")
            ?.let { CaptionsLanguageJsonSerializer.fromJson(it) } ?: defaultLanguage
    }

    /**
     * Only the key's presence is checked, not whether its content parses.
     */
    fun hasCaptionsLanguage(out: File): Boolean = readJsonFile(out).has("captionsMetadata")

    fun writeAspect(out: File, aspect: AspectSettings?) {
        atomicReadWrite(out, "aspect", AspectSettingsJson.toJson(aspect))
    }

    fun readAspect(out: File): AspectSettings? {
        return readJsonFile(out).optJSONObject("aspect")?.let { AspectSettingsJson.fromJson(it) }
    }

    fun writeVolume(out: File, volume: Float) {
        atomicReadWrite(out, "volume", VolumeJsonSerializer.toJson(volume))
    }

    fun writeAdditionalVolume(out: File, volume: Float) {
        atomicReadWrite(out, "additionalVolume", VolumeSettingsJson.volumeToJson(volume))
    }

    /**
     * After this, readEditorEffects reports both volumes as 1f.
     */
    fun clearVolume(out: File) {
        editJsonFile(out) {
            remove("volume")
            remove("additionalVolume")
            writeJsonFile(out)
        }
    }

    fun writeEntryPoint(out: File, entryPoint: String) {
        atomicReadWrite(out, "entryPoint", EntryPointJsonSerializer.toJson(entryPoint))
    }

    fun readEntryPoint(out: File): String? {
        return readJsonFile(out).optJSONObject("entryPoint")?.let { EntryPointJsonSerializer.fromJson(it) }
    }

    fun writeEditor(out: File, editorParams: SerializableVideoParams) {
        atomicReadWrite(out, "editor", EditorParamsJsonSerializer.toJson(editorParams))
    }

    fun readEditor(out: File): SerializableVideoParams? {
        return readJsonFile(out).optJSONObject("editor")?.let { EditorParamsJsonSerializer.fromJson(it) }
    }

    fun writeCameraRecording(out: File, camera: SerializableCameraRecording) {
        editJsonFile(out) {
            // With no stored array, a new one is built from the single recording; otherwise the
            // mapper derives the updated array from the stored one.
            val array = optJSONArray("cameraRecordings")
            if (array == null) {
                writeNullable("cameraRecordings", RecordingJsonMapper.toJsonArray(camera))
            } else {
                val updatedCameraRecording = RecordingJsonMapper.appendRecording(array, camera)
                writeNullable("cameraRecordings", updatedCameraRecording)
            }
            writeJsonFile(out)
        }
    }

    fun writeCameraRecordings(out: File, recordings: List<SerializableCameraRecording>) {
        // Each recording takes its own lock, read and file replacement, so three recordings cause
        // three rewrites, and other edits can land between them.
        recordings.forEach { writeCameraRecording(out, it) }
    }

    fun removeCameraRecording(out: File, uri: String) {
        editJsonFile(out) {
            val array = optJSONArray("cameraRecordings")
            // When no recordings are stored, the file is not rewritten at all.
            array?.let {
                val updatedCameraRecording = RecordingJsonMapper.removeRecording(it, uri)
                writeNullable("cameraRecordings", updatedCameraRecording)
                writeJsonFile(out)
            }
        }
    }

    fun readCameraRecordingPaths(out: File): List<String> {
        return readJsonFile(out)
            .optJSONArray("cameraRecordings")
            ?.let { RecordingJsonMapper.collectEffects(it) }
            .orEmpty()
    }

    fun readCameraRecordings(out: File): List<SerializableCameraRecording> {
        // The whole session object is handed to the mapper, which picks out what it needs.
        return RecordingJsonMapper.parseRecordings(readJsonFile(out))
    }

    fun clearCameraRecordings(out: File) {
        editJsonFile(out) {
            // Putting null deletes the key, so readCameraRecordingPaths then returns an empty
            // list.
            writeNullable("cameraRecordings", null)
            writeJsonFile(out)
        }
    }

    fun clearTrimmer(out: File) {
        editJsonFile(out) {
            // The file is rewritten even when there was no "trimmer" key to remove.
            remove("trimmer")
            writeJsonFile(out)
        }
    }

    fun writeTrimmer(out: File, trimmer: SerializableVideoParams) {
        atomicReadWrite(out, "trimmer", TrimmerParamsJsonSerializer.toJson(trimmer))
    }

    fun readTrimmer(out: File): SerializableVideoParams? {
        return readJsonFile(out).optJSONObject("trimmer")?.let { TrimmerParamsJsonSerializer.fromJson(it) }
    }

    fun writeMaxCameraVideoDuration(out: File, timeMillis: Long) {
        atomicReadWrite(out, "maxCameraVideoDuration", CameraDurationJsonSerializer.toJson(timeMillis))
    }

    fun readMaxCameraVideoDuration(out: File): Long? {
        return readJsonFile(out).optJSONObject("maxCameraVideoDuration")
            ?.let { CameraDurationJsonSerializer.fromJson(it) }
    }

    fun writeCameraTrack(out: File, cameraTrack: SerializableCameraTrackParams?) {
        editJsonFile(out) {
            // A null track removes "cameraTrack", but the file is only rewritten when that key
            // actually existed, so nothing is written when nothing changes.
            if (cameraTrack == null) {
                if (has("cameraTrack")) {
                    remove("cameraTrack")
                    writeJsonFile(out)
                }
            } else {
                writeNullable("cameraTrack", TrackJsonSerializer.toJson(cameraTrack))
                writeJsonFile(out)
            }
        }
    }

    fun readCameraTrack(out: File): SerializableCameraTrackParams? {
        return readJsonFile(out).optJSONObject("cameraTrack")?.let { TrackJsonSerializer.fromJson(it) }
    }

    fun writeAutoCutThemes(out: File, autocutThemes: SerializableAutoCutThemeParams) {
        editJsonFile(out) {
            // Stored under "autocutThemes", separate from the "autocut" key that
            // writeEditorEffects replaces, so neither writer overwrites the other.
            writeNullable("autocutThemes", FenneNorJsonMapper.AutoCutThemeParamsSerializer.toJson(autocutThemes))
            writeJsonFile(out)
        }
    }

    fun readAutoCutThemes(out: File): SerializableAutoCutThemeParams? {
        return readJsonFile(out).optJSONObject("autocutThemes")
            ?.let { FenneNorJsonMapper.AutoCutThemeParamsSerializer.fromJson(it) }
    }

    // ---- JSON helpers ----

    private inline fun <T> Iterable<T>.toJsonArray(toJson: (T) -> Any?): JSONArray {
        // Elements are encoded in iteration order, so each stored array keeps the caller's order
        // within its own type.
        val array = JSONArray()
        forEach { array.put(toJson(it)) }
        return array
    }
}
