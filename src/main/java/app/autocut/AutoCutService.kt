package app.autocut

import com.fenriro.sdk.ve.data.autocut.SelectedTracksRequestBody
import qu.a_2
import qu.f_2
import qu.o_2
import qu.w_2
import qu.y_2
import rs.e0_2

/**
 * Expose autocut service.
 */
interface AutoCutService {
    /**
     * Download the content at [url] as a stream.
     *
     * @param url full address of the content.
     */
    @f_2
    @w_2
    suspend fun fetchTracks(@y_2 url: String): e0_2

    /**
     * Post selected track ids.
     *
     * @param url full address of the request.
     */
    @o_2
    suspend fun postSelectedTracks(@y_2 url: String, @a_2 ids: SelectedTracksRequestBody): e0_2
}
