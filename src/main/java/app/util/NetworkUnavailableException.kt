/*
 * A single shared IOException instance, so every throw reuses one object and the stack trace
 * recorded when it was created.
 */
package app.util

import java.io.IOException

object NetworkUnavailableException : IOException("Network unavailable")
