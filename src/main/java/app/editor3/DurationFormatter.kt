package app.editor3

import app.draft2.DurationFormatter2
import java.util.Locale
import kotlin.math.ceil

class DurationFormatter : DurationFormatter2 {
    override fun format(durationMs: Long, locale: Locale): String {
        val seconds = durationMs / 1000
        val minutes = seconds / 60
        // Hours wrap modulo 24, so whole days are dropped.
        val hours = (minutes / 60) % 24

        // A remainder of 500 ms or more rounds seconds up: 61500 ms gives 2, printed "01:02".
        val secondForText = if (durationMs % 1000 < 500) (durationMs / 1000.0f) % 60 else ceil(
            (durationMs / 1000.0f) % 60
        )

        val result = if (hours != 0L) {
            String.format(locale, "%d:%02d:%02d", hours, minutes % 60, secondForText.toLong())
        } else {
            String.format(locale, "%02d:%02d", minutes % 60, secondForText.toLong())
        }
        return result
    }
}
