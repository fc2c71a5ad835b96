/*
 * Callback that calls onExportStopped on the optional playback callback only when the captured
 * view state is ExportVideo; any other state is ignored.
 */
package com.fenriro.sdk.ve.flow

import app.editor4.PlaybackCallback

class DismissAction(
    private val state: VideoCreationActivity.ViewState,
    private val playbackCallback: PlaybackCallback?
) : Function0<Unit> {

    override fun invoke() {
        when (state) {
            is VideoCreationActivity.ViewState.ExportVideo -> {
                playbackCallback?.onExportStopped()
            }
            else -> {
                // do nothing
            }
        }
    }
}
