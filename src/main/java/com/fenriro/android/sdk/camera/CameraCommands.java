/*
 * Commands accepted by CameraThreadHandler, which queues each one as a message for the camera
 * thread. CompletionCallback is run when the postCallback message is handled there.
 */
package com.fenriro.android.sdk.camera;

import capture.CameraDevice;
import camera.capture.SizeMode;

interface CameraCommands {
	void openCamera(CameraDevice camera, int cameraIndex, boolean enableEffects);
    void startPreview();
	void stopPreview();
	void setFlash(boolean enable);
	void setZoom(int percent);
	void setSettings(SizeMode sizeMode);
	void setFocusArea(float x, float y, int width, int height, boolean useWholeScreen);
	void postCallback(final CompletionCallback callback);

	interface CompletionCallback {
		void onComplete();
	}
}
