package app.autocut

import com.fenriro.sdk.ve.data.autocut.SelectedTracksRequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Expose autocut service.
 */
interface AutoCutService {
    /**
     * Download the content at [url] as a stream.
     *
     * @param url full address of the content.
     */
    @GET
    @Streaming
    suspend fun fetchTracks(@Url url: String): ResponseBody

    /**
     * Post selected track ids.
     *
     * @param url full address of the request.
     */
    @POST
    suspend fun postSelectedTracks(@Url url: String, @Body ids: SelectedTracksRequestBody): ResponseBody
}
