/*
 * On first use, builds one Retrofit interface whose download call streams the body of the URL it
 * is given. The OkHttp client behind it carries the network availability interceptor and 10-second
 * connect, read and write timeouts.
 */
package app.tallarel.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url
import java.util.concurrent.TimeUnit.SECONDS

/**
 * Retrofit client of the music library; every request passes its full URL, taken from
 * MusicLibraryConfig.
 */
class MusicLibraryApiService(private val networkAvailabilityInterceptor: Interceptor) {

    /**
     * lazy builds the client and the interface on the first getApi call.
     */
    private val musicLibraryApi: MusicLibraryApi by lazy {
        val client = OkHttpClient().newBuilder()
            .addInterceptor(networkAvailabilityInterceptor)
            .connectTimeout(10L, SECONDS)
            .readTimeout(10L, SECONDS)
            .writeTimeout(10L, SECONDS)
            .build()
        // Retrofit requires a base URL, but an absolute @Url passed to download replaces this
        // placeholder.
        Retrofit.Builder()
            .client(client)
            .baseUrl("http://localhost/")
            .build()
            .create(MusicLibraryApi::class.java)
    }

    fun getApi(): MusicLibraryApi = musicLibraryApi

    interface MusicLibraryApi {
        @Streaming
        @GET
        suspend fun download(@Url fileUrl: String): ResponseBody
    }
}
