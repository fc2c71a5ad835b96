/*
 * Fetches auto-cut audio content through AutoCutService and stores it under an autocut folder in
 * the app's files directory. A bulk fetch writes a zip archive to a temporary file, unpacks it
 * there and returns the folder path. A single-track download returns a flow that emits Idle, then
 * Progress states, then Downloaded or Failed, writing the track as an mp3 in the tracks subfolder.
 * A separate call posts selected track ids and parses the JSON reply into AutoCutTrack objects.
 */
package app.autocut

import android.content.Context
import com.fenriro.sdk.ve.data.autocut.SelectedTracksRequestBody
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import app.ui2.unzipToDirectory
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

class AutoCutDataSource(context: Context, private val api: AutoCutService, private val config: AudioUrls) {
    /**
     * Both paths are fixed at construction, and all downloads and extracted data land beneath this
     * folder.
     */
    private val autocutDir = "${context.filesDir}/autocut"
    private val tracksDir = "$autocutDir/tracks"

    suspend fun getAudioData() = downloadAudioData()

    private fun parseTrack(jsonObject: JSONObject): AutoCutTrack {
        // optString and optLong give an empty string or 0 for missing keys instead of throwing, so
        // a partial object still yields a track.
        val id = jsonObject.optString("external_id")
        val name = jsonObject.optString("title")
        val trackUrl = jsonObject.optString("url")
        val trackTitle = jsonObject.optString("subtitle")
        val artistTitle = jsonObject.optString("artist")
        val imageUrl = jsonObject.optString("image_url")
        val duration = jsonObject.optLong("duration")
        return AutoCutTrack(
            id = id,
            trackName = name,
            subtitle = trackTitle,
            artist = artistTitle,
            trackUrl = trackUrl,
            imageUrl = imageUrl,
            duration = duration
        )
    }

    private fun parseTracks(jsonArray: JSONArray): List<AutoCutTrack> = buildList {
        for (i in 0 until jsonArray.length()) {
            // getJSONObject throws if an element is not an object, which aborts the whole list.
            val jsonObject = jsonArray.getJSONObject(i)
            add(parseTrack(jsonObject))
        }
    }

    /**
     * Runs on the IO dispatcher and returns the folder path rather than parsed data, so callers
     * read the extracted files from there.
     */
    private suspend fun downloadAudioData(): String = withContext(IO) {
        val body = api.fetchTracks(config.audioDataUrl)
        unzipAndSaveData(body)
        autocutDir
    }

    fun downloadTrack(trackId: String, url: String): Flow<DownloadState> = downloadTrackFlow(trackId, url)

    private fun downloadTrackFlow(trackId: String, url: String) : Flow<DownloadState> = flow {
        emit(DownloadState.Idle)
        try {
            // Progress 0 is emitted before the request starts, so collectors see activity while
            // the network call is pending.
            emit(DownloadState.Progress(trackId, 0))
            val body = api.fetchTracks(url)
            val tracksDirectory = File(tracksDir)
            if (!tracksDirectory.exists()) tracksDirectory.mkdirs()
            // The file name is random rather than derived from trackId, so repeated downloads of
            // one track create separate files.
            val trackName = UUID.randomUUID().toString().replace("-", "").take(10)
            val targetFile = File("$tracksDir/$trackName.mp3")
            emitAll(saveToFileWithProgress(body, trackId, targetFile))
        } catch (e: Exception) {
            // Errors from the request or from folder creation end the flow with a Failed state
            // instead of being rethrown.
            emit(DownloadState.Failed(e.message))
        }
    }.flowOn(IO)

    /**
     * Copy errors are caught here and emitted as Failed, and conflate lets a slow collector skip
     * to the latest progress.
     */
    private suspend fun saveToFileWithProgress(responseBody: ResponseBody, trackId: String, targetFile: File): Flow<DownloadState> = flow {
        val contentLength = responseBody.contentLength()
        val inputStream = responseBody.byteStream()

        responseBody.use { FileOutputStream(targetFile).use { fileOutputStream ->
            val buffer = ByteArray(192 * 1024)
            var bytesRead: Int
            var totalBytesRead = 0L

            while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                fileOutputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead
                // Percent of the reported length, e.g. 98304 of 393216 bytes gives 25; 0 while the
                // length is unknown.
                val progress = if (contentLength > 0) (totalBytesRead * 100 / contentLength).toInt() else 0
                emit(DownloadState.Progress(trackId, progress))
            }
        } }
        // This is emitted only after both streams are closed, so the file is complete when
        // collectors receive it.
        emit(DownloadState.Downloaded(trackId, targetFile))
    }.flowOn(IO)
        .catch { exception ->
            emit(DownloadState.Failed(exception.message))
        }.conflate()

    private suspend fun saveToFile(inputStream: InputStream, targetFile: File) {
        withContext(IO) {
            inputStream.use { input ->
                targetFile.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }

    private suspend fun unzipAndSaveData(responseBody: ResponseBody) {
        val autocutDirectory = File(autocutDir)
        autocutDirectory.setLastModified(System.currentTimeMillis())
        if (!autocutDirectory.exists()) autocutDirectory.mkdirs()
        val tempZipFile = File("$autocutDir/temp.zip")
        try {
            saveToFile(responseBody.byteStream(), tempZipFile)
            tempZipFile.unzipToDirectory()
        } finally {
            // The temporary archive is removed even when saving or unzipping throws, and the
            // exception still propagates.
            tempZipFile.delete()
        }
    }

    suspend fun getTracksFromIds(ids: List<String>): List<AutoCutTrack> {
        val responseBody = api.postSelectedTracks(config.audioTracksUrl, SelectedTracksRequestBody(ids))
        // string() reads the body once, and this text is reused by every parse attempt below.
        val json = responseBody.string()
        return try {
            // A reply of the form {"result": [...]} is parsed from its array, while a bare array
            // fails as an object and is reparsed in the catch; an object without "result" fails
            // both attempts, and the second exception escapes.
            with(JSONObject(json)) {
                if (has("result")) parseTracks(getJSONArray("result"))
                else parseTracks(JSONArray(json))
            }
        } catch (e: Exception) {
            parseTracks(JSONArray(json))
        }
    }

    companion object {
    }
}
