package app.export3

import app.config.LicenseException

interface ErrorParser {
    fun parse(error: Throwable): ExportErrorType
}

/**
 * A licence refused while exporting is told apart from every other export failure.
 */
class DefaultErrorParser : ErrorParser {
    override fun parse(error: Throwable): ExportErrorType =
        if (error is LicenseException) ExportErrorType.INVALID_LICENSE else ExportErrorType.EXPORT_RESULT_ERROR
}
