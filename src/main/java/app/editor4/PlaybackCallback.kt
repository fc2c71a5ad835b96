/*
 * Reports playback start and stop, and export stop; muted defaults to false.
 */
package app.editor4

interface PlaybackCallback {
    fun onStarted()
    fun onStopped()
    fun onExportStopped(muted: Boolean = false)
}
