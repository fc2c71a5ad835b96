// Stand-in for the AR engine's pixel format.
package com.fenriro.sdk.types

enum class PixelFormat { RGB, RGBA, BGR, BGRA, ARGB }
