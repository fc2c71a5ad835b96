/*
 * Zero-argument callback that passes its stored activity to resetCamera.
 */
package com.fenriro.sdk.ve.flow

import camera.resetCamera

class CameraResetAction(
    private val activity: VideoCreationActivity
) : Function0<Unit> {

    override fun invoke() {
        resetCamera(activity)
    }
}
