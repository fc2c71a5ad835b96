/*
 * Maps a nullable Boolean to 1 only when true; exhaustive returns its receiver unchanged.
 */
package app.ui2

fun Boolean?.toInt() = if (this == true) 1 else 0

fun <T> T.exhaustive(): T = this
