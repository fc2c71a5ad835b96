package app.ui2

import app.effects2.VideoConfig.Resolution

object ResizeModeMapper {

    /**
     * Returns the bitrate of the first Resolution whose size equals sizeP, or -1 if none match.
     */
    fun findValueBySize(sizeP: Int): Int {
        return Resolution.values().firstOrNull { it.size == sizeP }?.bitrate ?: -1
    }
}
