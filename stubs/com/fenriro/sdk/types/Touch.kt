// Stand-in for the AR engine's touch point.
package com.fenriro.sdk.types

data class Touch(val x: Float, val y: Float, val id: Long)
