/*
 * Builds the Retrofit-backed TallarelApi on the first call to getTallarelApi and returns that same
 * instance afterwards. Creation runs through tallarelApi, then client, then the retrofit getter,
 * which sets up OkHttp with the given interceptor and ten-second timeouts, plus a Moshi JSON
 * converter.
 */
package app.tallarel

import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode.NONE

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import retrofit2.converter.moshi.MoshiConverterFactory

import retrofit2.Retrofit

import app.garnerex.device.TallarelApiConfig

/**
 * A client for the Retrofit-based REST API of Tallarel.
 */
internal class TallarelClient(
    private val networkAvailabilityInterceptor: Interceptor,
    private val tallarelApiConfig: TallarelApiConfig
) {
    /**
     * NONE skips locking, so concurrent first calls to getTallarelApi may each build a separate
     * client.
     */
    private val tallarelApi: Lazy<TallarelApi> = lazy(NONE) {
        // Runs only on first access, after construction, so client is already set even though it
        // is declared below.
        client.value.create(TallarelApi::class.java)
    }

    private val client: Lazy<Retrofit> = lazy(NONE) {
        retrofit
    }

    /**
     * Each read of this getter builds a new OkHttpClient and Retrofit, so reads should go through
     * client.
     */
    private val retrofit: Retrofit
        get() {
            val client = OkHttpClient().newBuilder()
                .addInterceptor(networkAvailabilityInterceptor)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .build();

            // Retrofit rejects a base URL whose path does not end in a slash.
            val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(tallarelApiConfig.baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
                .build();

            return retrofit
        }

    /**
     * Gets the [TallarelApi] instance.
     */
    public fun getTallarelApi(): TallarelApi = tallarelApi.value
}
