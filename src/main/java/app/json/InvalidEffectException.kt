/*
 * IllegalArgumentException subtype with no message or cause, distinguished from others only by
 * type.
 */
package app.json

class InvalidEffectException : IllegalArgumentException()
