/*
 * Builds the sticker catalogue's OkHttp client and Retrofit service the first time getConfig is
 * called, then returns that same GiphyConfig on every later call. The client is kept in the config
 * so sticker files can be fetched through the same interceptor.
 */
package app.giphy

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The catalogue's client, built once on first use, with the API key it is queried with.
 */
class GiphyConfig(val api: GiphyApi, val client: OkHttpClient, val apiKey: String)

class GiphyProvider(
    private val networkAvailabilityInterceptor: Interceptor,
    private val apiKey: String,
    private val baseUrl: String,
) {
    /**
     * by lazy is synchronized by default, so concurrent first calls still build a single config.
     */
    private val giphyConfig: GiphyConfig by lazy {
        val client = OkHttpClient.Builder().addInterceptor(networkAvailabilityInterceptor).build()
        // Retrofit's build() throws when baseUrl does not end in '/'.
        val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(GiphyApi::class.java)
        GiphyConfig(api, client, apiKey)
    }

    fun getConfig(): GiphyConfig = giphyConfig
}
