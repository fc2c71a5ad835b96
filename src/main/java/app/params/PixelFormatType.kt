/*
 * Lists five pixel layouts by their channel order.
 */
package app.params

enum class PixelFormatType { RGB, RGBA, BGR, BGRA, ARGB }
