/*
 * Returns the larger or smaller Rational; on a tie, the first argument is returned.
 */
package app.ui2

import app.effects.media.Rational

fun maxOf(a: Rational, b: Rational): Rational {
    return if (a >= b) a else b
}

fun minOf(a: Rational, b: Rational): Rational {
    return if (a <= b) a else b
}
