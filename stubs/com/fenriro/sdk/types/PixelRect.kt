// Stand-in for the AR engine's pixel rectangle.
package com.fenriro.sdk.types

data class PixelRect(val x: Int, val y: Int, val w: Int, val h: Int)
