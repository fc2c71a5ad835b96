/*
 * Caption loading states: idle, empty, loading, success holding the response, or failure holding
 * the error.
 */
package app.captions3

import com.fenriro.sdk.veui.data.captions.CaptionsApiResponse

sealed class CaptionsState {
    object Idle: CaptionsState()
    object Empty : CaptionsState()
    object Loading : CaptionsState()
    data class Success(val response: CaptionsApiResponse): CaptionsState()
    data class Failure(val error: Throwable): CaptionsState()
}
