/*
 * Keeps the caption upload URL, transcribe URL and API key delivered to onResult, and lazily
 * builds an OkHttp-backed Retrofit client and the CaptionsApi from it. onResult must run before
 * captionsApi is first read. Each lazy caches its first value, including null, so an early read
 * leaves the API null for this instance even after later extras arrive. Callers read the stored
 * values through the getters, which turn an unset value into an empty string.
 */
package app.captions3

import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.LazyThreadSafetyMode.NONE
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level.BODY
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import app.draft2.BundleCallback
import app.ui2.isNetworkUrl

internal class CaptionsService(
    private val networkAvailabilityInterceptor: Interceptor
) : BundleCallback {

    /**
     * Null whenever buildRetrofit returned null, and that null stays cached.
     */
    private val apiLazy: Lazy<CaptionsApi?> = lazy {
        retrofit?.create(CaptionsApi::class.java)
    }

    private val retrofitLazy: Lazy<Retrofit?> = lazy {
        buildRetrofit()
    }

    /**
     * Unsynchronized, because it is read only through newClientBuilder, which runs inside
     * retrofitLazy's default synchronized initializer.
     */
    private val loggingInterceptorLazy: Lazy<HttpLoggingInterceptor> = lazy(NONE) {
        HttpLoggingInterceptor { Log.d(TAG, it) }.setLevel(BODY)
    }

    private val retrofit: Retrofit? by retrofitLazy

    private val loggingInterceptor by loggingInterceptorLazy

    val captionsApi: CaptionsApi? by apiLazy

    private var uploadUrl: String? = null
    private var transcribeUrl: String? = null
    private var apiKey: String? = null

    private fun newClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient().newBuilder()
            .addInterceptor(networkAvailabilityInterceptor)
            .addInterceptor(loggingInterceptor)
            .apply {
                // The same 300-second limit applies separately to connecting, reading and writing.
                val timeoutS = 300L
                connectTimeout(timeoutS, SECONDS)
                readTimeout(timeoutS, SECONDS)
                writeTimeout(timeoutS, SECONDS)
            }
    }

    private fun buildRetrofit(): Retrofit? {
        // Both URLs must be set, even though the client itself uses only a placeholder base URL.
        return if (uploadUrl.isNullOrBlank() || transcribeUrl.isNullOrBlank()) {
            Log.w(TAG, "Cannot create captions service: not initialized")
            null
        } else {
            Retrofit.Builder()
                .client(newClientBuilder().build())
                .baseUrl("http://localhost/") // every request passes its full URL via @Url
                .addConverterFactory(MoshiConverterFactory.create())
                .build()
        }
    }

    /**
     * Missing keys default to an empty string. Each URL is kept only if the parsed Uri passes
     * isNetworkUrl; a rejected or unparsable value becomes null. Values changed here after the
     * lazies have run do not rebuild the client.
     */
    override fun onResult(extras: Bundle) {
        apiKey = extras.getString(ARG_API_KEY, "")
        uploadUrl = try {
            val uri = Uri.parse(extras.getString(ARG_CAPTIONS_UPLOAD_URL, ""))
            if (uri.isNetworkUrl) {
                uri.toString()
            } else {
                Log.w(TAG, "Cannot find Caption Upload API Url: invalid scheme")
                null
            }
        } catch (ex: Throwable) {
            Log.w(TAG, "Cannot find Caption Upload API Url: parsing")
            null
        }
        transcribeUrl = try {
            val uri = Uri.parse(extras.getString(ARG_CAPTIONS_TRANSCRIBE_URL, ""))
            if (uri.isNetworkUrl) {
                uri.toString()
            } else {
                Log.w(TAG, "Cannot find Caption Transcribe API Url: invalid scheme")
                null
            }
        } catch (ex: Throwable) {
            Log.w(TAG, "Cannot find Caption Transcribe API Url: parsing")
            null
        }
        // The key is logged only as a mask, or as empty when unset.
        Log.d(
            TAG,
            "Initialized: uploadUrl = $uploadUrl, transcribeUrl = $transcribeUrl, apiKey = ${if (apiKey.isNullOrEmpty()) "" else "***"}"
        )
    }

    /**
     * These getters map null to an empty string, which the loader treats as not set.
     */
    fun getApiKey(): String = apiKey ?: ""

    fun getTranscribeUrl(): String = transcribeUrl ?: ""

    fun getUploadUrl(): String = uploadUrl ?: ""

    companion object {
        private const val TAG = "CaptionsApi"
        private const val ARG_API_KEY = "ARG_API_KEY"
        private const val ARG_CAPTIONS_UPLOAD_URL = "ARG_CAPTIONS_UPLOAD_URL"
        private const val ARG_CAPTIONS_TRANSCRIBE_URL = "ARG_CAPTIONS_TRANSCRIBE_URL"
    }
}
