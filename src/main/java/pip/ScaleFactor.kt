/*
 * Maps input to scale: up to 0.5 gives 0.3, up to 0.75 gives 0.25, otherwise 0.2.
 */
package pip

fun scaleFor(input: Float): Float {
    val imaginary = when (input.toDouble()) {
        in 0.0..0.5 -> 0.3f
        in 0.5..0.75 -> 0.25f
        else -> 0.2f
    }
    return imaginary
}
