/*
 * Downloads a remote music track into the draft storage's mask folder as "<fileName>.mp3" and
 * returns the saved file's Uri or a mapped error. The work runs on the IO dispatcher. After a
 * fixed 500 ms pause it fetches the body through the API service, creates the file if needed and
 * streams the body into it. Every failure branch logs the error and deletes the partial file
 * before mapping it: HTTP errors go through the error parser, a socket timeout becomes a network
 * error, and anything else becomes an unknown error.
 */
package audio.browser

import android.net.Uri
import android.util.Log
import app.garnerex.device.DataResult
import app.garnerex.device.DownloadManager
import app.garnerex.device.ErrorResult
import app.tallarel.ApiException
import app.tallarel.api.MusicLibraryApiService
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import app.draft2.DraftManager
import java.io.File

internal class MusicLibraryDowloadManager(
    private val musicLibraryApiService: MusicLibraryApiService,
    private val draftManager: DraftManager,
    private val exceptionParser: ApiErrorParser,
) : DownloadManager {

    companion object {
        private const val TAG = "MusicLibraryDowloadManager"
    }

    override suspend fun download(remoteUri: Uri, fileName: String): DataResult<Uri> {
        // The path depends only on fileName, so downloading the same name again overwrites the
        // earlier file.
        val destFile = File(draftManager.getStorage().maskFile, "$fileName.mp3")

        return withContext(Dispatchers.IO) {
            try {
                delay(500)

                val responseBody = musicLibraryApiService.getApi().download(remoteUri.toString())

                if (!destFile.exists()) {
                    destFile.createNewFile()
                }

                responseBody.byteStream()
                    .copyToFile(destFile.absolutePath)

                DataResult.Success(Uri.fromFile(destFile))
            } catch (t: HttpException) {
                Log.e(TAG, "Error while downloading music track: ${t.message}")
                destFile.delete()
                // return@withContext leaves only the lambda, and its value becomes the result of
                // download.
                return@withContext DataResult.Failure(
                    exceptionParser.parse(ApiException(t.code(), t.message())),
                )
            } catch (t: SocketTimeoutException) {
                Log.e(TAG, "Error while downloading music track: ${t.message}")
                destFile.delete()
                return@withContext DataResult.Failure(ErrorResult.Network())
            } catch (t: Exception) {
                Log.e(TAG, "Error while downloading music track: ${t.message}")
                destFile.delete()
                return@withContext DataResult.Failure(ErrorResult.Unknown())
            }
        }
    }
}
