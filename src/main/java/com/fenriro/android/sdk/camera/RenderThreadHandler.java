// The camera SDK's handler of its render thread: the manager's commands (surface, recording, frame
// capture, pause, shutdown), camera frames, recorder start and end and photo buffers to release
// become calls on the render thread, in the order they come.
package com.fenriro.android.sdk.camera;

import android.os.Message;

import java.io.File;

import app.gl.FrameBuffer;
import camera.capture.AudioCaptureMode;
import threading.MessageHandlerBase;

/**
 * Every method except handleMessage only posts a message. The work runs later in handleMessage on
 * the handler's thread, one message at a time and in the order sent. startPipeline in a_2 relies
 * on this when it sends surfaceCreated before surfaceChanged.
 */
class RenderThreadHandler extends MessageHandlerBase<RenderThread>
        implements RecordController, TrackFooterAdapter {
    /**
     * Each message kind below has its own case in handleMessage. Any other what value makes
     * handleMessage throw.
     */
    private static final int MSG_FRAME = 1;
    private static final int MSG_RECORD_STARTED = 2;
    private static final int MSG_RECORD_FINISHED = 3;
    private static final int MSG_RELEASE_FBO = 4;
    private static final int MSG_SURFACE_CREATED = 5;
    private static final int MSG_SURFACE_CHANGED = 6;
    private static final int MSG_SURFACE_DESTROYED = 7;
    private static final int MSG_START_RECORDING = 8;
    private static final int MSG_STOP_RECORDING = 9;
    private static final int MSG_CAPTURE_FRAME = 10;
    private static final int MSG_RENDERING = 11;
    private static final int MSG_TIMESTAMP = 12;
    private static final int MSG_SHUTDOWN = 13;

    RenderThreadHandler(RenderThread thread) {
        super(thread);
    }

    @Override
    public void onCameraFrame(long timestampNanos) {
        // A frame still waiting is replaced, so a slow render pass does not fall behind the camera.
        removeMessages(MSG_FRAME);
        // Example: frames at t1 and t2 arrive before the render thread is free, so only t2 is
        // rendered.
        sendMessage(obtainMessage(MSG_FRAME, timestampNanos));
    }

    @Override
    public void postRecordStart(VideoRecorder recorder) {
        sendMessage(obtainMessage(MSG_RECORD_STARTED, recorder));
    }

    @Override
    public void notifyFinished(File file, long durationUs, Throwable error) {
        // Only the fact of the end is posted; the render thread then runs its stopRecording.
        sendMessage(obtainMessage(MSG_RECORD_FINISHED));
    }

    void postReleaseFbo(FrameBuffer frameBuffer) {
        // RecordThread calls this once it has read the buffer's pixels, so the buffer is freed on
        // the render thread rather than on the photo thread, which only shares its texture.
        sendMessage(obtainMessage(MSG_RELEASE_FBO, frameBuffer));
    }

    void surfaceCreated() {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED));
    }

    void surfaceChanged(int width, int height) {
        // Width and height travel in arg1 and arg2, so no object is allocated.
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    void surfaceDestroyed() {
        sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
    }

    void startRecording(String outputFile, AudioCaptureMode mode, float speed, boolean useHevcIfPossible) {
        // Four values don't fit in a message's arg1, arg2 and obj fields, so they are packed into
        // one RecordRequest.
        sendMessage(obtainMessage(MSG_START_RECORDING, new RecordRequest(outputFile, mode, speed, useHevcIfPossible)));
    }

    void stopRecording() {
        // This maps to abortRecording, while notifyFinished's message maps to
        // RenderThread.stopRecording. a_2 sends this one both for the user's stop and when a
        // recorder fails to start.
        sendMessage(obtainMessage(MSG_STOP_RECORDING));
    }

    void captureFrame() {
        sendMessage(obtainMessage(MSG_CAPTURE_FRAME));
    }

    void setRendering(boolean enabled) {
        // The flag travels in arg1 through boolToInt and is turned back by intToBool in
        // handleMessage; arg2 is unused.
        sendMessage(obtainMessage(MSG_RENDERING, boolToInt(enabled), 0));
    }

    void updateTimestamp(long timestampNanos) {
        // a_2 passes the recorded length converted from milliseconds, for example 1500 ms becomes
        // 1,500,000,000 ns. The value is boxed into a Long here.
        sendMessage(obtainMessage(MSG_TIMESTAMP, timestampNanos));
    }

    void shutdown() {
        // The shutdown queues behind every message already sent, so those run before quit.
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void handleMessage(Message msg) {
        RenderThread thread = getTarget();
        // With no target, the message is dropped, whatever its kind.
        if (thread == null) {
            return;
        }
        switch (msg.what) {
            case MSG_FRAME:
                // onCameraFrame and updateTimestamp box a long into obj, so these casts unbox it.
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
            case MSG_SURFACE_CREATED:
                thread.onSurfaceCreated();
                break;
            case MSG_SURFACE_CHANGED:
                thread.setViewportSize(msg.arg1, msg.arg2);
                break;
            case MSG_SURFACE_DESTROYED:
                thread.onSurfaceDestroyed();
                break;
            case MSG_START_RECORDING: {
                RecordRequest request = (RecordRequest) msg.obj;
                thread.beginRecording(request.outputFile, request.mode, request.speed, request.useHevcIfPossible);
                break;
            }
            case MSG_STOP_RECORDING:
                thread.abortRecording();
                break;
            case MSG_CAPTURE_FRAME:
                thread.requestFrameCapture();
                break;
            case MSG_RENDERING:
                if (intToBool(msg.arg1)) {
                    thread.resumeRendering();
                } else {
                    thread.pauseRendering();
                }
                break;
            case MSG_TIMESTAMP:
                thread.updateTimestamp((Long) msg.obj);
                break;
            case MSG_SHUTDOWN:
                thread.quit();
                break;
            default:
                throw new RuntimeException("unknown message " + msg.what);
        }
    }

    /** Holds beginRecording's arguments until the render thread reads them. */
    private static class RecordRequest {
        /**
         * handleMessage reads these fields directly, which Java allows because the outer class can
         * reach a nested class's private members.
         */
        private final String outputFile;
        private final AudioCaptureMode mode;
        private final float speed;
        private final boolean useHevcIfPossible;

        RecordRequest(String outputFile, AudioCaptureMode mode, float speed, boolean useHevcIfPossible) {
            this.outputFile = outputFile;
            this.mode = mode;
            this.speed = speed;
            this.useHevcIfPossible = useHevcIfPossible;
        }
    }
}
