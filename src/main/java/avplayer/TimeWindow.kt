/*
 * Holds one clip window's bounds with their difference computed once.
 */
package avplayer

class TimeWindow(val startUs: Long, val endUs: Long) {
    val durationUs: Long = endUs - startUs
}
