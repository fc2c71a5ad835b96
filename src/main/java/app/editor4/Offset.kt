/*
 * Holds top, bottom, left and right offsets as whole numbers.
 */
package app.editor4

data class Offset(val top: Int, val bottom: Int, val left: Int, val right: Int)
