/*
 * Translates an ApiException's numeric code into an ErrorResult: five specific codes get their own
 * variants, 400 through 415 become ClientError, 500 through 505 ServerError, and anything else
 * Unknown.
 */
package app.garnerex.device

import app.tallarel.ApiException
import audio.browser.ApiErrorParser

class HttpErrorMapper : ApiErrorParser {

    override fun parse(e: ApiException): ErrorResult =
        when {
            e.code == 106 -> ErrorResult.Code106()
            e.code == 301 -> ErrorResult.Code301()
            e.code == 300 -> ErrorResult.Code300()
            e.code == 302 -> ErrorResult.Code302()
            e.code == 303 -> ErrorResult.Code303()
            e.code in 400 until 416 -> ErrorResult.ClientError()
            e.code in 500 until 506 -> ErrorResult.ServerError()
            else -> ErrorResult.Unknown()
        }
}
