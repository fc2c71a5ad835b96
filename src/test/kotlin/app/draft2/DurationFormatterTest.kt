package app.draft2

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Both duration formatters round the total to the nearest second before splitting it. */
class DurationFormatterTest {

    @Test
    fun roundedSecondsCarryIntoTheMinuteAndHour() {
        val drafts = DurationFormatter()
        val timeline = app.editor3.DurationFormatter()
        assertEquals(listOf("0:59", "1:00", "1:02", "1:00:00"),
            listOf(59_400L, 59_600L, 61_500L, 3_599_700L).map { drafts.format(it, Locale.US) })
        assertEquals(listOf("00:59", "01:00", "01:02", "1:00:00"),
            listOf(59_400L, 59_600L, 61_500L, 3_599_700L).map { timeline.format(it, Locale.US) })
    }
}
