/*
 * Callback that calls resetCamera with the stored activity on each invoke.
 */
package com.fenriro.sdk.ve.flow

import camera.resetCamera

class CameraResetAction2(
    private val activity: VideoCreationActivity
) : Function0<Unit> {

    override fun invoke() {
        resetCamera(activity)
    }
}
