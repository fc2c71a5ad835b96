/*
 * Turns a millisecond duration into text, in the default locale unless given.
 */
package app.draft2

import java.util.Locale

interface DurationFormatter2 {
    fun format(durationMs: Long, locale: Locale = Locale.getDefault()): String
}
