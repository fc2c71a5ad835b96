package formatting

import app.draft2.DurationFormatter2
import java.util.Locale

/**
 * Leaves the duration unformatted: the milliseconds as a plain number.
 */
class NoOpFormatter : DurationFormatter2 {
    override fun format(durationMs: Long, locale: Locale): String = durationMs.toString()
}
