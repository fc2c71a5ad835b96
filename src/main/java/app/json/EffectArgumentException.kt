/*
 * IllegalArgumentException subtype with no message or cause, told apart only by its type.
 */
package app.json

class EffectArgumentException : IllegalArgumentException()
