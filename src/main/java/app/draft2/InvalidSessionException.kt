/*
 * An Exception subclass that carries only a message describing an invalid session.
 */
package app.draft2

class InvalidSessionException(msg: String) : Exception(msg)
