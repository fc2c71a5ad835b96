/*
 * Events a camera reports. CallbackHandler implements them by queuing each call for delivery as a
 * CameraCallbacks method.
 */
package com.fenriro.android.sdk.camera;

import com.fenriro.sdk.core.params.FullImageDataParams;

interface CameraEvents {
	void notifyStarted();

	void notifyFileSaved(String videoPath);

	void notifyRecording(boolean started);

	void notifyImageData(FullImageDataParams outputImage);

	void notifyProgress(int delta);

	void notifyPreviewStarted();

	void notifyInfo(String info);
}
