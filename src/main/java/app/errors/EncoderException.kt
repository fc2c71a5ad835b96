/*
 * Exception for encoder failures, with an optional message and cause.
 */
package app.errors

class EncoderException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
