/*
 * Builds one Retrofit-backed AutoCutService on first use and hands that same instance to every
 * caller. The OkHttp client always carries the supplied network-availability interceptor and the
 * three timeouts, in seconds and 60 by default. A body-level logging interceptor is appended only
 * when logging is enabled. Because the base address is a placeholder, each request supplies its
 * own full url, and Moshi converts request and response types.
 */
package app.autocut

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Provide autocut service API.
 *
 * @param networkAvailabilityInterceptor interceptor added to the http client.
 * @param isLoggingEnabled enable HttpLoggingInterceptor. Create default interceptor.
 */
class AutoCutApiProvider(
    private val networkAvailabilityInterceptor: Interceptor,
    private val isLoggingEnabled: Boolean = false,
    private val connectTimeout: Long = 60,
    private val readTimeout: Long = 60,
    private val writeTimeout: Long = 60
) {

    /**
     * Default synchronized lazy, so the client and Retrofit are built once even if the first calls
     * run concurrently.
     */
    private val autoCutApi: AutoCutService by lazy {
        retrofitOf().create(AutoCutService::class.java)
    }

    /**
     * Unsynchronized lazy; it is read only from retrofitOf, which runs inside the synchronized
     * autoCutApi initializer.
     */
    private val loggingInterceptor: HttpLoggingInterceptor by lazy(NONE) {
        HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
        }
    }

    /**
     * Provide Autocut service implementation.
     */
    fun provideAutoCutApi(): AutoCutService {
        return autoCutApi
    }

    private fun retrofitOf(): Retrofit {
        val httpClient = OkHttpClient()
            .newBuilder()
            .addInterceptor(networkAvailabilityInterceptor)
            .connectTimeout(connectTimeout, SECONDS)
            .readTimeout(readTimeout, SECONDS)
            .writeTimeout(writeTimeout, SECONDS)
        // Added after the network interceptor, so the network check runs before logging.
        if (isLoggingEnabled) {
            httpClient.addInterceptor(loggingInterceptor)
        }
        return Retrofit
            .Builder()
            .client(httpClient.build())
            .baseUrl(AUTOCUT_BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
    }

    companion object {
        // Placeholder base address; requests pass their full url.
        private const val AUTOCUT_BASE_URL = "http://localhost/"
    }
}
