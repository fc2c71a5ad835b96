/*
 * Operations that CameraThread forwards to the Camera2 instance it builds. CameraThread calls
 * initialize once its looper is prepared and calls release when that looper stops.
 */
package com.fenriro.android.sdk.camera;

import capture.CameraDevice;
import camera.capture.SizeMode;

interface CameraController {
	void openCamera(CameraDevice cameraDevice, int index, boolean enableEffects);
    void initialize();
	void release();
    void setPreviewMirror(boolean enableMirror);
	void startPreview();
    void stopRecording();
	void setFlash(boolean enable);
	void setFlashEnabled(boolean enabled);
	void releaseCamera();
	void setZoom(int percent);
	void applySettings(SizeMode sizeMode);
	void setFocusArea(float x, float y, int width, int height, boolean useWholeScreen);
}
