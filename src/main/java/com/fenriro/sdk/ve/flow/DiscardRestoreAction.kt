/*
 * Callback that, when invoked, forwards its activity to
 * VideoCreationActivity.callDiscardRestoreAction.
 */
package com.fenriro.sdk.ve.flow

class DiscardRestoreAction(private val activity: VideoCreationActivity) : Function0<Unit> {

    override fun invoke() {
        discardRestore()
    }

    private fun discardRestore() {
        VideoCreationActivity.callDiscardRestoreAction(activity)
    }
}
