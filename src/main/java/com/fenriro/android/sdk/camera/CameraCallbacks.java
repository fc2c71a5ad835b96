/*
 * Callbacks that CallbackHandler invokes, one per message code it dispatches. They run on that
 * handler's looper thread, not on the thread that raised the event.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;

import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.ByteBuffer;

interface CameraCallbacks {
	void onStarted();

	void onFileSaved(String videoPath);

	void onError(Throwable throwable);

	void onProgress(int delta);

	void onRecordingChanged(boolean started);

	void onImageData(FullImageDataParams params);

	void onFrameCaptured(Bitmap data);

	void onInfo(String info);

	void onTorchChanged(boolean enabled);

    void onSizeChanged(int width, int height);

    void onPreviewStarted();

    void onFrameData(ByteBuffer data);
}
