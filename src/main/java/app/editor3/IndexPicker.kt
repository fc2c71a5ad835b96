/*
 * Functional interface that returns an integer index for an untyped randomizer argument.
 */
package app.editor3

fun interface IndexPicker {
    fun pickIndex(randomizer: Any?): Int
}
