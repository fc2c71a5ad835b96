/*
 * Turns camera events raised on any thread into Android messages and replays them as
 * CameraCallbacks calls on the looper of the thread that built this Handler. Each notify or send
 * method packs its argument into msg.obj or msg.arg1 under a message code. handleMessage switches
 * on that code, casts the payload back and calls the matching callback. The listener is held only
 * weakly, so once it has been collected, queued messages are consumed without any callback.
 */
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenriro.sdk.core.params.FullImageDataParams;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

final class CallbackHandler extends Handler
	implements CameraEvents {
	/**
	 * Message codes. Each value must stay distinct, because handleMessage tells payloads apart
	 * only by msg.what and casts msg.obj to the type expected for that code.
	 */
	private static final int MSG_ERROR = 12;
	private static final int MSG_SIZE_CHANGED = 11;
	private static final int MSG_INFO = 10;
	private static final int MSG_FRAME_CAPTURED = 8;
	private static final int MSG_FRAME_DATA = 5;
	private static final int MSG_PREVIEW_STARTED = 13;
	private static final int MSG_IMAGE_DATA = 6;
	private static final int MSG_STARTED = 2;
    private static final int MSG_FILE_SAVED = 1;
	private static final int MSG_TORCH = 4;
	private static final int MSG_RECORDING = 3;
	private static final int MSG_PROGRESS = 7;

	/**
	 * Held weakly, so queued messages do not keep the listener reachable. It is a raw reference,
	 * which is why handleMessage casts what get() returns.
	 */
	private final WeakReference listener;

	CallbackHandler(CameraCallbacks listener) {
		this.listener = new WeakReference(listener);
	}

	@Override
    public void notifyStarted() {
		Message m = new Message();
		m.what = MSG_STARTED;
		sendMessage(m);
	}

	@Override
    public void notifyFileSaved(String videoPath) {
		sendMessage(obtainMessage(MSG_FILE_SAVED, videoPath));
	}

	@Override
    public void notifyRecording(boolean started) {
		Message m = new Message();
		// The boolean is autoboxed into obj. handleMessage unboxes it with a (boolean) cast, which
		// would throw if another type arrived under this code.
		m.obj = started;
		m.what = MSG_RECORDING;
		sendMessage(m);
	}

	@Override
    public void notifyImageData(FullImageDataParams image) {
		Message m = new Message();
		m.obj = image;
		m.what = MSG_IMAGE_DATA;
		sendMessage(m);
	}

	@Override
	public void notifyProgress(int delta) {
		// Progress travels in arg1 rather than obj, so no boxed Integer is needed; arg2 is unused.
		sendMessage(obtainMessage(MSG_PROGRESS, delta, 0));
	}

	@Override
	public void notifyPreviewStarted() {
		sendMessage(obtainMessage(MSG_PREVIEW_STARTED));
	}

	@Override
    public void notifyInfo(String info) {
		Message m = new Message();
		m.obj = info;
		m.what = MSG_INFO;
		sendMessage(m);
	}

	public void sendBitmap(Bitmap bitmap) {
		Message m = new Message();
		m.obj = bitmap;
		m.what = MSG_FRAME_CAPTURED;
		sendMessage(m);
	}

	public void sendTorch(boolean enabled) {
		Message m = new Message();
		m.obj = enabled;
		m.what = MSG_TORCH;
		sendMessage(m);
	}

	public void sendError(Throwable throwable) {
		sendMessage(this.obtainMessage(MSG_ERROR, throwable));
	}

	@Override
	public void handleMessage(Message msg) {
		// Read once per message. If the listener has been garbage-collected, the message is
		// dropped with neither a callback nor a log.
		final CameraCallbacks callbacks = (CameraCallbacks) listener.get();

		if (callbacks != null) {
			switch (msg.what) {
			case MSG_FILE_SAVED:
				callbacks.onFileSaved((String) msg.obj);
				break;
			case MSG_PROGRESS:
				callbacks.onProgress(msg.arg1);
				break;
			case MSG_RECORDING:
				callbacks.onRecordingChanged((boolean) msg.obj);
				break;
			case MSG_STARTED:
				callbacks.onStarted();
				break;
			case MSG_PREVIEW_STARTED:
				callbacks.onPreviewStarted();
				break;
			case MSG_INFO:
                callbacks.onInfo((String) msg.obj);
				break;
			case MSG_IMAGE_DATA:
				callbacks.onImageData((FullImageDataParams) msg.obj);
				break;
			case MSG_FRAME_CAPTURED:
				callbacks.onFrameCaptured((Bitmap) msg.obj);
				break;
			case MSG_TORCH:
				callbacks.onTorchChanged((boolean) msg.obj);
                break;
            case MSG_FRAME_DATA:
                callbacks.onFrameData((ByteBuffer) msg.obj);
                break;
            case MSG_SIZE_CHANGED:
                callbacks.onSizeChanged(msg.arg1, msg.arg2);
                break;
            case MSG_ERROR:
                callbacks.onError((Throwable) msg.obj);
                break;
            // Unknown codes are only logged here, whereas the command handlers throw on them.
            default:
				Log.w("CameraHandler", "Unknown msg: " + msg.what);
                break;
			}
		}
	}
}
