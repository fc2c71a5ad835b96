/*
 * Holds an exact fraction of two Longs, which the constructor reduces and gives a non-negative
 * denominator. The arithmetic operators build new instances and reduce common factors before
 * multiplying, which keeps intermediate values smaller. Conversions, ordering and toString all go
 * through the double value.
 */
package app.effects.media

import app.math.gcd
import app.math.lcm

class Rational(numerator: Long = 0, denominator: Long = 1) : Number(), Comparable<Rational> {

    val numerator: Long
    val denominator: Long

    init {
        require(denominator != 0L) // zero denominator not allowed

        val gcd = gcd(numerator, denominator)
        // In two's complement, -1 or 1 is -1 and 0 or 1 is 1. So sign flips both parts only when
        // the denominator is negative.
        val sign = (-(if (denominator < 0L) 1 else 0)).toLong() or 1

        this.numerator = sign * (numerator / gcd) // numerator inherits sign of the denominator
        this.denominator = sign * (denominator / gcd) // denominator always positive
    }

    operator fun plus(other: Rational): Rational {
        if (numerator == 0L) return other
        if (other.numerator == 0L) return this

        // Both numerators are divided by their shared factor, and the sum is taken over the lcm.
        // For example, 1/6 + 1/4 gives numeratorGcd 1 and denominatorGcd 2, so the sum is 1*2 +
        // 1*3 = 5 over lcm 12, which is 5/12.
        val numeratorGcd = gcd(numerator, other.numerator)
        val denominatorGcd = gcd(denominator, other.denominator)

        val resultNumerator = numerator / numeratorGcd * (other.denominator / denominatorGcd) +
                other.numerator / numeratorGcd * (denominator / denominatorGcd)
        val resultDenominator = lcm(denominator, other.denominator)

        val gcdResult = gcd(resultNumerator, resultDenominator)
        return Rational(resultNumerator / gcdResult * numeratorGcd, resultDenominator / gcdResult)
    }

    operator fun minus(other: Rational) = plus(-other)

    operator fun unaryMinus() = Rational(-numerator, denominator)

    /**
     * Each numerator is cross-cancelled with the other denominator before multiplying. For
     * example, 2/3 * 9/4 uses gcd1 2 and gcd2 3 and yields 3/2 without ever forming 18/12.
     */
    operator fun times(other: Rational): Rational {
        val gcd1 = gcd(numerator, other.denominator)
        val gcd2 = gcd(other.numerator, denominator)

        return Rational(
            numerator / gcd1 * other.numerator / gcd2,
            denominator / gcd2 * other.denominator / gcd1
        )
    }

    override fun toByte(): Byte {
        return toInt().toByte()
    }

    override fun toDouble(): Double {
        return numerator.toDouble() / denominator
    }

    override fun toFloat(): Float {
        return toDouble().toFloat()
    }

    /**
     * The integer conversions truncate the double toward zero, so -7/2 gives -3. toByte and
     * toShort build on this result.
     */
    override fun toInt(): Int {
        return toDouble().toInt()
    }

    override fun toLong(): Long {
        return toDouble().toLong()
    }

    override fun toShort(): Short {
        return toInt().toShort()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Rational

        if (numerator != other.numerator) return false
        return denominator == other.denominator
    }

    override fun hashCode(): Int {
        return numerator.hashCode() * 31 + denominator.hashCode()
    }

    override fun toString(): String = toDouble().toString()

    /**
     * Ordering compares the double values, while equals compares the reduced numerator and
     * denominator.
     */
    override fun compareTo(other: Rational): Int {
        return toDouble().compareTo(other.toDouble())
    }

    companion object
}
