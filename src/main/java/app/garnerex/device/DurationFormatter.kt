package app.garnerex.device

import app.draft2.DurationFormatter2
import java.util.Locale
import java.util.concurrent.TimeUnit

class DurationFormatter : DurationFormatter2 {
    /**
     * Formats a duration in milliseconds to a string in the format "HH:mm:ss" or "mm:ss".
     *
     * @param durationMs The duration in milliseconds.
     * @param locale The locale to be used for formatting the duration.
     * @return A string representing the duration in the format "HH:mm:ss" or "mm:ss".
     */
    override fun format(durationMs: Long, locale: Locale): String {
        // Hours wrap at 24, so 90,000,000 ms prints 01:00:00 and exactly 24 hours prints 00:00.
        // Hours appear only when nonzero: 3,725,000 ms gives 01:02:05, and 125,000 ms gives 02:05.
        val hours = TimeUnit.MILLISECONDS.toHours(durationMs) % 24
        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60

        return if (hours != 0L) {
            String.format(locale, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(locale, "%02d:%02d", minutes, seconds)
        }
    }
}
