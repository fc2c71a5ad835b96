/*
 * Zero-argument callback that hands its activity to VideoCreationActivity.callDiscardRestoreAction
 * on invoke.
 */
package com.fenriro.sdk.ve.flow

class DiscardRestoreAction2(private val activity: VideoCreationActivity) : Function0<Unit> {

    override fun invoke() {
        discardRestore()
    }

    private fun discardRestore() {
        VideoCreationActivity.callDiscardRestoreAction(activity)
    }
}
