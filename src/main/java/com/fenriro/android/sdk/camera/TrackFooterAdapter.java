// The receiver of the camera's frames, which the render thread's handler
// is: each new camera frame asks for one render pass.
package com.fenriro.android.sdk.camera;

interface TrackFooterAdapter {
    void onCameraFrame(long timestampNanos);
}
