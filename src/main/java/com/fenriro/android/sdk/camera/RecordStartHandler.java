/*
 * Queues recording starts onto the RecordStartThread looper. postRecordStart sends a
 * VideoRecorder, and handleMessage hands it to startRecording on that thread.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import threading.MessageHandlerBase;

public class RecordStartHandler extends MessageHandlerBase<RecordStartThread> {

    private static final int MSG_RECORD = 1;
    private static final int MSG_FINISH = 0;

    RecordStartHandler(RecordStartThread thread) {
        super(thread);
    }

    void postRecordStart(VideoRecorder gpuProcessor) {
        Message m = obtainMessage(MSG_RECORD, gpuProcessor);
        sendMessage(m);
    }

    void postFinish() {
        Message m = obtainMessage(MSG_FINISH);
        sendMessage(m);
    }

    @Override
    public void handleMessage(Message msg) {
        RecordStartThread renderer = getTarget();
        if (renderer != null) {
            switch (msg.what) {
                case MSG_RECORD:
                    renderer.startRecording((VideoRecorder) msg.obj);
                    break;
                // Messages are handled in order, so any start posted before the finish still runs
                // before the thread quits.
                case MSG_FINISH:
                    renderer.quitThread();
                    break;
                default:
                    throw new RuntimeException("unknown message " + msg.what);
            }
        } else {
            // Reached when the target is null; the message is logged and dropped.
            Log.w("RecordStartHandler", "Empty camera thread");
        }
    }
}
