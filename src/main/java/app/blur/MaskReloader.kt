package app.blur

/**
 * An effect drawable whose mask is drawn from a bitmap that can change: reload takes the bitmap
 * up again.
 */
interface MaskReloader {
    fun reload()
}
