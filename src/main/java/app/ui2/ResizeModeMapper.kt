/*
 * Returns the bitrate of the preset with the given size, or -1 if no preset matches.
 */
package app.ui2

import app.effects2.Resolution

object ResizeModeMapper {

    @JvmStatic
    fun findValueBySize(sizeP: Int): Int {
        return Resolution.Preset.values().firstOrNull { it.size == sizeP }?.bitrateBps ?: -1
    }
}
