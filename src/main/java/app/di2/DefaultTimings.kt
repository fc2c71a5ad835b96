package app.di2

import app.camera.GalleryArgs
import app.camera.TimerEntry

internal class DefaultTimings : GalleryArgs {
    /**
     * Two entries in milliseconds: 0 and 3000, which is three seconds.
     */
    override val steps: List<TimerEntry> = listOf(TimerEntry(0L), TimerEntry(3000L))
}
