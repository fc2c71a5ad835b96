/*
 * Formats a millisecond duration as a clock string for the given locale: "H:MM:SS" when the hour
 * part is non-zero, otherwise "MM:SS".
 */
package app.editor3

import app.draft2.DurationFormatter2
import java.util.Locale

class DurationFormatter : DurationFormatter2 {
    override fun format(durationMs: Long, locale: Locale): String {
        // Rounded to the nearest second before splitting: 61500 ms gives "01:02", 59600 ms "01:00".
        val seconds = (durationMs + 500) / 1000
        val minutes = seconds / 60
        val hours = (minutes / 60) % 24
        val secondForText = seconds % 60

        // Hours wrap modulo 24, so whole days drop out. For example, 3661000 ms gives 3661 s, 61
        // min and 1 h, which prints "1:01:01".
        val result = if (hours != 0L) {
            String.format(locale, "%d:%02d:%02d", hours, minutes % 60, secondForText)
        } else {
            String.format(locale, "%02d:%02d", minutes % 60, secondForText)
        }
        return result
    }
}
