package app.effect

interface MaskRenderer {
    /** [size] is the shorter side of the output. */
    fun updateSize(size: Int)

    fun release()
}
