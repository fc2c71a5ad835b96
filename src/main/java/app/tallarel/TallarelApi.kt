package app.tallarel

import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.GetPatRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPATRequest.GetPatResponse
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import com.fenriro.sdk.garnerex.tallarel.RequestTrackRequestParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import com.fenriro.sdk.garnerex.tallarel.TrackStatusRequestParams
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Exposes the REST API to request the PAT and generate the track.
 */
internal interface TallarelApi {
    /**
     * Gets the PAT token.
     *
     * @param requestParams The body of the request.
     * @return The music service access response.
     */
    @POST("GetServiceAccess")
    public suspend fun getServiceAccess(@Body requestParams: GetPatRequestParams): GetPatResponse

    /**
     * Gets the current status of list of tasks.
     *
     * @param requestParams The body of the request.
     * @return The track status response.
     */
    @POST("TrackStatus")
    public suspend fun getTrackStatus(@Body requestParams: TrackStatusRequestParams): TrackStatusResponse

    /**
     * Creates track tasks to be processed by Tallarel.
     *
     * @param requestParams The body of the request.
     * @return The track request response.
     */
    @POST("RequestTrack")
    public suspend fun requestTrack(@Body requestParams: RequestTrackRequestParams): RequestTrackResponse

    /**
     * Retrieves a playable music from the given parameters.
     *
     * @param requestParams The body of the request.
     * @return The play music response.
     */
    @POST("GetPlayMusic")
    public suspend fun getPlayMusic(@Body requestParams: GetPlayMusicRequestParams): GetPlayMusicResponse

    /**
     * Downloads a file from the provided URL.
     *
     * @param fileUrl The URL of the file.
     * @return The file contents as the OkHttp's [ResponseBody].
     */
    @Streaming
    @GET
    public suspend fun downloadFile(@Url fileUrl: String): ResponseBody
}
