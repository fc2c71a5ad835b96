/*
 * Compares calendar days by shifting epoch millis by the zone's raw offset, then dividing by the
 * day length.
 */
package app.ui2

import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

private val millisPerDay = TimeUnit.DAYS.toMillis(1)
private val zoneOffset = TimeZone.getDefault().rawOffset

infix fun Date.isSameDay(toDate: Date): Boolean {
    return (time + zoneOffset) / millisPerDay == (toDate.time + zoneOffset) / millisPerDay
}
