/*
 * Implements CaptionsLoader on top of CaptionsService. Each call reads the current API and URL,
 * returns early when either is missing, makes one request, and maps the HTTP outcome or exception
 * onto a CaptionsState or an UploadResult. CancellationException is rethrown ahead of the broad
 * catches so coroutine cancellation still propagates.
 */
package app.captions3

import android.os.SystemClock
import android.util.Log
import app.captions2.Language
import app.captions3.UploadResult.FileMissing
import app.captions3.UploadResult.Idle
import app.captions3.UploadResult.Success
import java.net.SocketTimeoutException
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

internal class FenriroCaptionsLoader(private val captionsService: CaptionsService) : CaptionsLoader {

    /**
     * Read on each call, so the API the host's extras set up after this loader was made is used.
     */
    private val api: CaptionsApi? get() = captionsService.captionsApi

    override suspend fun transcribe(location: String): CaptionsState {
        // Without an initialized API, transcribe fails at once with an IllegalStateException
        // instead of throwing.
        val api = api ?: run {
            Log.w(TAG, "Cannot transcribe : API is not initialized")
            return CaptionsState.Failure(IllegalStateException("Captions API is not initialized"))
        }
        val transcribeUrl = captionsService.getTranscribeUrl().let {
            if (it.isEmpty()) {
                Log.w(TAG, "Cannot upload: Transcribe API url is not set")
                return CaptionsState.Failure(IllegalStateException("Transcribe API url is not set"))
            }
            it
        }
        val apiKey = captionsService.getApiKey()
        val start = SystemClock.elapsedRealtime()
        // Status mapping: 204 gives Loading and 404 gives Idle. Any other code gives Success with
        // the parsed body, or Failure when the body is null. Retrofit leaves the body null for
        // unsuccessful codes, so a 500 ends as Failure.
        return try {
            api.transcribe(
                baseUrl = transcribeUrl,
                location = location,
                apiKey = apiKey,
                keepAlive = "1"
            ).let { response ->
                if (response.code() == HTTP_NO_CONTENT) {
                    CaptionsState.Loading
                } else if (response.code() == HTTP_NOT_FOUND) {
                    CaptionsState.Idle
                } else {
                    response.body()?.let {
                        CaptionsState.Success(it)
                    } ?: CaptionsState.Failure(IllegalStateException("Unknown state!"))
                }
            }

        } catch (ex: HttpException) {
            // The same 204/404 mapping is applied when the failure arrives as an HttpException.
            when(ex.code()) {
                HTTP_NO_CONTENT -> CaptionsState.Loading
                HTTP_NOT_FOUND -> CaptionsState.Idle
                else -> CaptionsState.Failure(ex)
            }
        } catch (ex: SocketTimeoutException) {
            // Timeouts and refused connections yield Empty rather than Failure.
            CaptionsState.Empty
        } catch (ex: ConnectException) {
            CaptionsState.Empty
        } catch (ex: CancellationException) {
            // Must stay before the Exception catch, which would otherwise swallow cancellation.
            throw ex
        } catch (ex: Exception) {
            CaptionsState.Failure(ex)
        }.also {
            // Logged for every outcome, measured on the monotonic elapsedRealtime clock.
            Log.d(TAG, "Transcribe request time = ${SystemClock.elapsedRealtime() - start} ms")
        }

    }

    override suspend fun upload(
        audioSource: File,
        language: Language,
        key: String
    ): UploadResult {
        // Setup problems are reported as FileMissing, the same result as a failed upload.
        val api = api ?: run {
            Log.w(TAG, "Cannot upload : API is not initialized")
            return FileMissing
        }
        val uploadUrl = captionsService.getUploadUrl().let {
            if (it.isEmpty()) {
                Log.w(TAG, "Cannot upload: Upload API url is not set")
                return FileMissing
            }
            it
        }
        return try {
            Log.d(TAG, "Upload to = $uploadUrl, source = $audioSource, key = $key")

            // The file name is appended as a path segment, so an upload URL ending in /upload with
            // file a.mp4 targets /upload/a.mp4. The body carries no media type of its own; the
            // interface's fixed Content-Type header supplies it.
            val response = api.uploadAudio(
                baseUrl = "$uploadUrl/${audioSource.name}",
                languageCode = language.code,
                apiKey = captionsService.getApiKey(),
                body = audioSource.asRequestBody()
            )

            // Success needs both a 2xx status and an x-transcribe-id header; either one missing
            // gives FileMissing.
            val transcribeId = response.headers()[RESPONSE_TRANSCRIBE_ID]
            if (response.isSuccessful && transcribeId != null) {
                Success(transcribeId)
            } else {
                Log.d(TAG, "Uploading failed = ${response.code()}")
                FileMissing
            }
        } catch (ex: SocketTimeoutException) {
            Log.w(TAG, "Cannot upload audio file", ex)
            // Timeouts and refused connections return Idle, while any other throwable returns
            // FileMissing.
            Idle
        } catch (ex: ConnectException) {
            Log.w(TAG, "Cannot upload audio file", ex)
            Idle
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            Log.w(TAG, "Cannot upload audio file", ex)
            FileMissing
        }
    }

    private companion object {
        private const val TAG = "CaptionsApi"
        private const val RESPONSE_TRANSCRIBE_ID = "x-transcribe-id"
    }
}
