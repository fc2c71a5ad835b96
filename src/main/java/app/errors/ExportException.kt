/*
 * Exception for export failures, with an optional message and cause.
 */
package app.errors

class ExportException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
