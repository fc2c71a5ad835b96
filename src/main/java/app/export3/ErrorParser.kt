package app.export3

interface ErrorParser {
    fun parse(error: Throwable): ExportErrorType
}
