package app.math

import kotlin.math.abs

/**
 * Greatest common divisor, never negative; gcd(0, 0) is 0.
 */
tailrec fun gcd(a: Long, b: Long): Long = if (b == 0L) abs(a) else gcd(b, a % b)

/**
 * Least common multiple, never negative; 0 when either number is 0.
 */
fun lcm(a: Long, b: Long): Long = if (a == 0L || b == 0L) 0L else abs(a / gcd(a, b) * b)
