/*
 * Converts between fractions and whole percents, e.g. 0.256f gives 26 and 26 gives 0.26f.
 */
package app.media

import kotlin.math.roundToInt

fun Float.toPercent() = (this * 100).roundToInt()

fun Int.toFraction() = this / 100f
