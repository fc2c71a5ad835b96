package app.draft2

import java.util.Locale
import kotlin.math.ceil

class DurationFormatter : DurationFormatter2 {
    override fun format(durationMs: Long, locale: Locale): String {
        // Hours wrap at 24, so a duration of a day or more drops the whole days.
        val hours = durationMs / (1_000 * 60 * 60) % 24
        val minutes = durationMs / (1_000 * 60) % 60
        // The seconds part is rounded up once the remaining milliseconds reach half a second
        val seconds = if (durationMs % 1_000 < 500) {
            (durationMs / 1_000f) % 60
        } else {
            ceil(durationMs / 1_000f % 60)
        }.toLong()

        // Hours appear only when nonzero: 3_723_400 ms gives "1:02:03" and 62_000 ms gives "1:02".
        return if (hours != 0L) {
            "%d:%02d:%02d".format(locale, hours, minutes, seconds)
        } else {
            "%d:%02d".format(locale, minutes, seconds)
        }
    }
}
