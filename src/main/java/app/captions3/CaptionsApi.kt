/*
 * Retrofit endpoints for captions. uploadAudio PUTs an audio body with a language header and a key
 * query. transcribe GETs a result by location. Both take their complete URL through @Url and
 * return raw Responses, so callers can read status codes and headers.
 */
package app.captions3

import com.fenriro.sdk.veui.data.captions.CaptionsApiResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

internal interface CaptionsApi {

    @Headers("Content-Type: video/mp4")
    @PUT
    suspend fun uploadAudio(
        @Url baseUrl: String,
        @Header("Content-Language") languageCode: String,
        @Query("key") apiKey: String,
        @Body body: RequestBody
    ): Response<Void>

    @GET
    suspend fun transcribe(
        @Url baseUrl: String,
        @Query("api_key") apiKey: String,
        @Query("key") location: String,
        @Query("keep_alive") keepAlive: String
    ): Response<CaptionsApiResponse>

}
