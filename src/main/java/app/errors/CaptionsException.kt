/*
 * An Exception type for captions errors that carries only a message.
 */
package app.errors

class CaptionsException(
    msg: String
) : Exception(msg)
