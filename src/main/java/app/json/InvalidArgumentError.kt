/*
 * An IllegalArgumentException subtype created without a message, so callers can catch it
 * specifically.
 */
package app.json

class InvalidArgumentError : IllegalArgumentException()
