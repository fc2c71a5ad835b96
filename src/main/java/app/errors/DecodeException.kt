/*
 * Exception for decode failures; it carries only an optional cause.
 */
package app.errors

class DecodeException(cause: Throwable? = null) : Exception(cause)
