/*
 * Maps three alignments to gravity flags and constraint biases; any unknown index falls back to
 * CENTER.
 */
package app.editor4

import android.view.Gravity

enum class Alignment(val value: Int, val index: Int, val constraintBias: Float) {
    START(Gravity.START, 0, 0f),
    CENTER(Gravity.CENTER, 1, 0.5f),
    END(Gravity.END, 2, 1f);

    companion object {
        val default get() = CENTER
        fun fromIndex(index: Int): Alignment =
            values().find { it.index == index } ?: default
    }

    /**
     * Wraps around, so END at index 2 gives (2+1)%3 = 0, which is START.
     */
    val next: Alignment get() = values()[(index + 1) % values().size]
}
