/*
 * Scales a size up or down to fit inside a container while keeping its aspect ratio; a zero side
 * on either size yields 0x0.
 */
package app.ui2

import android.util.Size

fun Size.fitToContainer(containerSize: Size): Size {
    if (containerSize.width == 0 || containerSize.height == 0 || this.width == 0 || this.height == 0) return Size(
        0,
        0
    )

    // Wider case, for example 1920x1080 into 1000x1000: the ratio is 1.92 and the height becomes
    // 562.5, which fits, so the result is 1000x562.
    val size = if (width >= containerSize.width) {
        val ratio = this.width / containerSize.width.toFloat()
        val newHeight = height.toFloat() / ratio

        if (newHeight >= containerSize.height) {
            val ratio = newHeight / containerSize.height.toFloat()

            containerSize.width / ratio to newHeight / ratio
        } else {
            containerSize.width to newHeight
        }
    } else {
        val ratio = containerSize.width / width.toFloat()
        val newHeight = height.toFloat() * ratio

        // If the height overflows, both sides are divided again. For example, 100x200 into 400x300
        // first gives 400x800, then a ratio of 2.67 gives 150x300.
        if (newHeight >= containerSize.height) {
            val ratio = newHeight / containerSize.height.toFloat()

            containerSize.width / ratio to newHeight / ratio
        } else {
            containerSize.width to newHeight
        }
    }

    return Size(size.first.toInt(), size.second.toInt())
}
