package formatting

import app.draft2.DurationFormatter2
import java.util.Locale

/**
 * Shows no duration text at all.
 */
class EmptyPlaceholder : DurationFormatter2 {
    override fun format(durationMs: Long, locale: Locale): String = ""
}
