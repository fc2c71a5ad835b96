/*
 * Methods that CameraThreadHandler calls on CameraThread after taking a queued command off the
 * looper, so each one runs on the camera thread. Some of them, such as onPreviewSize and
 * releaseCamera, are not part of CameraCommands.
 */
package com.fenriro.android.sdk.camera;

import capture.CameraDevice;
import camera.capture.SizeMode;

interface CameraThreadApi {
    void openCamera(CameraDevice device, int cameraIndex, boolean useEffects);

    void startPreview();

    void setFocusArea(float x, float y, int width, int height, boolean useWholeScreen);

    void setPreviewMirror(boolean mirror);

    void onPreviewSize(int width, int height);

    void setFlashEnabled(boolean enabled);

    void stopPreview();

    void releaseCamera();

    void setZoom(int percent);

    void setSettings(SizeMode sizeMode);

    void stopRecording();

    void setFlash(boolean enable);

    void postCallback(CameraCommands.CompletionCallback callback);
}
