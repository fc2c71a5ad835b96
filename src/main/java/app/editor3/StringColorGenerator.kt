/*
 * Maps any object, null included, to an opaque color by formatting the low 24 bits of its hash
 * code as #RRGGBB.
 */
package app.editor3

import android.graphics.Color
import android.util.Log

/**
 * Hex color from hashcode
 */
class StringColorGenerator : IndexPicker {

    companion object {
        private const val TAG = "StringColorGenerator"
    }

    override fun pickIndex(randomizer: Any?): Int {
        return try {
            val hexColor = String.format("#%06X", randomizer.hashCode() and 0x00FFFFFF)
            Color.parseColor(hexColor)
        } catch (exception: IllegalArgumentException) {
            Log.w(TAG, exception)
            // Logs and falls back to white if parsing throws.
            Color.WHITE
        }
    }
}
