/*
 * Declares the contract that turns an API exception into an error result.
 */
package audio.browser

import app.garnerex.device.ErrorResult
import app.tallarel.ApiException

internal interface ApiErrorParser {
    fun parse(exception: ApiException) : ErrorResult
}
