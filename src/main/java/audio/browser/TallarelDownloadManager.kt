/*
 * Downloads a remote track into the draft storage's mask folder on the IO dispatcher and returns a
 * file Uri. The response body is streamed into the file through copyToFile. Any failure deletes
 * the target file and maps the error to a failure result.
 */
package audio.browser

import android.net.Uri
import android.util.Log
import app.garnerex.device.DataResult
import app.garnerex.device.DownloadManager
import app.garnerex.device.ErrorResult
import java.net.SocketTimeoutException
import app.draft2.DraftManager
import app.tallarel.ApiException
import app.tallarel.TallarelClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import retrofit2.HttpException

internal class TallarelDownloadManager(
    private val tallarelApiService: TallarelClient,
    private val draftManager: DraftManager,
    private val exceptionParser: ApiErrorParser
) : DownloadManager {

    companion object {
        private const val TAG = "TallarelDownloadManager"
    }

    override suspend fun download(remoteUri: Uri, fileName: String): DataResult<Uri> {
        // The extension is whatever follows the last dot of the final path segment. For example,
        // .../beat.mp3 with fileName "a" gives "a.mp3". A segment with no dot is used whole as the
        // extension.
        val fileExtension = remoteUri.lastPathSegment?.substringAfterLast('.')
        val file = File(draftManager.getStorage().maskFile, "$fileName.$fileExtension")

        return withContext(Dispatchers.IO) {
            try {
                // The request always starts after a fixed 500 ms wait.
                delay(500)
                val response = tallarelApiService.getTallarelApi().downloadFile(remoteUri.toString())
                if(!file.exists()) {
                    file.createNewFile()
                }
                copyToFile(response.byteStream(), file.absolutePath)
                DataResult.Success(Uri.fromFile(file))
            } catch (error: HttpException) {
                Log.e(TAG, "Error while downloading music track: ${error.message}")
                file.delete()
                DataResult.Failure(exceptionParser.parse(ApiException(error.code(), error.message())))
            } catch (exception: SocketTimeoutException) {
                Log.e(TAG, "Error while downloading music track: ${exception.message}")
                file.delete()
                DataResult.Failure(ErrorResult.Download())
            } catch (e: Exception) {
                Log.e(TAG, "Error while downloading music track: ${e.message}")
                file.delete()
                DataResult.Failure(ErrorResult.Unknown())
            }
        }
    }

}
