/*
 * Turns a track-request response into a DataResult holding one GenerateTrackTask per returned
 * task, with each task's status code mapped through TaskStatus.fromCode. Data takes priority over
 * error: the error part is read only when data is null, and it reaches the parser as an
 * ApiException.
 */
package audio.browser

import app.garnerex.device.DataResult
import app.garnerex.device.ErrorResult
import app.tallarel.ApiException
import app.tallarel.GenerateTrackTask
import app.tallarel.TaskStatus
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse

internal class RequestTrackResponseMapper(
    private val apiExceptionParser: ApiErrorParser
) : Fetcher<RequestTrackResponse, List<GenerateTrackTask>> {

    override fun fetch(params: RequestTrackResponse): DataResult<List<GenerateTrackTask>> {
        val responseData = params.data
        return if (responseData != null) {
            DataResult.Success(responseData.tasks.map {
                GenerateTrackTask(
                    id = it.taskId,
                    status = TaskStatus.fromCode(it.statusCode),
                    url = it.url
                )
            })
        } else {
            val errorData = params.error
            if (errorData != null) {
                DataResult.Failure(
                    apiExceptionParser.parse(ApiException(errorData.code, errorData.text))
                )
            } else {
                // The response has neither data nor error, so nothing specific can be reported and
                // the result is an unknown error.
                DataResult.Failure(ErrorResult.Unknown())
            }
        }
    }
}
