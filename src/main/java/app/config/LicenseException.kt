/*
 * Exception that carries only a message, for license failures.
 */
package app.config

class LicenseException(message: String): Exception(message)
