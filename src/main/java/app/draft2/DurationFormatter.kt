/*
 * Turns a millisecond duration into m:ss, or into h:mm:ss when at least one whole hour is present.
 */
package app.draft2

import java.util.Locale

class DurationFormatter : DurationFormatter2 {
    override fun format(durationMs: Long, locale: Locale): String {
        // Rounded to the nearest second before splitting, so 59_600 ms carries into "1:00".
        val totalSeconds = (durationMs + 500) / 1_000
        // Hours wrap at 24, so 90_000_000 ms (25 hours) prints as "1:00:00".
        val hours = totalSeconds / (60 * 60) % 24
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60

        return if (hours != 0L) {
            "%d:%02d:%02d".format(locale, hours, minutes, seconds)
        } else {
            "%d:%02d".format(locale, minutes, seconds)
        }
    }
}
