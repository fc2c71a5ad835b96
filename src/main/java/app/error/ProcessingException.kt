/*
 * Exception that carries a message and an optional cause, both passed to Exception.
 */
package app.error

class ProcessingException(errorMessage: String, errorCause: Throwable?) : Exception(errorMessage, errorCause)
