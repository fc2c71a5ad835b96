/*
 * A touch's x and y coordinates together with a numeric id.
 */
package app.params

data class TouchParams(val x: Float, val y: Float, val id: Long)
