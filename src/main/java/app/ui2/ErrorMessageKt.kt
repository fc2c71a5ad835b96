/*
 * Maps each track check result to a localized error message; ACCEPTABLE yields null.
 */
package app.ui2

import android.content.Context
import app.draft2.TrackCheckResult
import app.ui.R.string as StringResIds

fun TrackCheckResult.getErrorMessage(context: Context): String? {
    val res = when (this) {
        TrackCheckResult.BROKEN_FILE -> StringResIds.brokenFileError
        TrackCheckResult.WRONG_PATH -> StringResIds.wrongPathError
        TrackCheckResult.NETWORK_URL -> StringResIds.networkUrlError
        TrackCheckResult.UNSUPPORTED_FORMAT -> StringResIds.unsupportedFormatError
        TrackCheckResult.MIN_DURATION -> StringResIds.minDurationError
        // Zero means no message; the check below turns it into null instead of calling getString.
        TrackCheckResult.ACCEPTABLE -> 0
    }

    return if (res != 0) {
        context.getString(res)
    } else {
        null
    }
}
