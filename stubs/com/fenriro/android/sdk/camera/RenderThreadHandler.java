// Stand-in for the camera SDK's handler of its render thread: camera frames, recorder start and end
// and photo buffers to release become calls on the render thread, in the order they come.
package com.fenriro.android.sdk.camera;

import android.os.Message;

import java.io.File;

import app.gl.FrameBuffer;
import threading.MessageHandlerBase;

class RenderThreadHandler extends MessageHandlerBase<RenderThread>
        implements RecordController, TrackFooterAdapter {
    private static final int MSG_FRAME = 1;
    private static final int MSG_RECORD_STARTED = 2;
    private static final int MSG_RECORD_FINISHED = 3;
    private static final int MSG_RELEASE_FBO = 4;

    RenderThreadHandler(RenderThread thread) {
        super(thread);
    }

    @Override
    public void onCameraFrame(long timestampNanos) {
        // A frame still waiting is replaced, so a slow render pass does not fall behind the camera.
        removeMessages(MSG_FRAME);
        sendMessage(obtainMessage(MSG_FRAME, timestampNanos));
    }

    @Override
    public void postRecordStart(VideoRecorder recorder) {
        sendMessage(obtainMessage(MSG_RECORD_STARTED, recorder));
    }

    @Override
    public void notifyFinished(File file, long durationUs, Throwable error) {
        sendMessage(obtainMessage(MSG_RECORD_FINISHED));
    }

    void postReleaseFbo(FrameBuffer frameBuffer) {
        sendMessage(obtainMessage(MSG_RELEASE_FBO, frameBuffer));
    }

    @Override
    public void handleMessage(Message msg) {
        RenderThread thread = getTarget();
        if (thread == null) {
            return;
        }
        switch (msg.what) {
            case MSG_FRAME:
                thread.renderIteration((Long) msg.obj);
                break;
            case MSG_RECORD_STARTED:
                thread.attachRecorder((VideoRecorder) msg.obj);
                break;
            case MSG_RECORD_FINISHED:
                thread.stopRecording();
                break;
            case MSG_RELEASE_FBO:
                thread.releaseFbo((FrameBuffer) msg.obj);
                break;
            default:
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
