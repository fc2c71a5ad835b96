/*
 * Exception for media processing failures, with an optional message and cause.
 */
package app.errors

class MediaProcessingException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
