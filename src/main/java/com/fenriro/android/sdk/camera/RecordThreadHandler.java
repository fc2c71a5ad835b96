/*
 * Feeds FrameBuffer jobs to RecordThread's looper one at a time and lets callers stop it.
 * handleMessage passes each job to processJob on that thread.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;

import threading.MessageHandlerBase;

import app.gl.FrameBuffer;

final class RecordThreadHandler extends MessageHandlerBase<RecordThread> {

    private static final int MSG_RECORD = 1;
    private static final int MSG_FINISH = 0;

    RecordThreadHandler(RecordThread thread) {
        super(thread);
    }

    final void postRecordJob(FrameBuffer fb) {
        Message m = obtainMessage(MSG_RECORD, fb);
        sendMessage(m);
    }

    final void postFinish() {
        // Clears every queued job first, so frames not yet processed are dropped and the quit is
        // handled next rather than after the backlog.
        removeCallbacksAndMessages(null);

        Message m = obtainMessage(MSG_FINISH);
        sendMessage(m);
    }


    @Override
    public void handleMessage(Message msg) {
        RecordThread renderer = getTarget();
        if (renderer != null) {
            switch (msg.what) {
                case MSG_RECORD:
                    renderer.processJob((FrameBuffer) msg.obj);
                    break;
                case MSG_FINISH:
                    renderer.quitThread();
                    break;
                default:
                    throw new RuntimeException("unknown message " + msg.what);
            }
        }
    }
}
