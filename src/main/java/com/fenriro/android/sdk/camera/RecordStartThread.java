/*
 * A looper thread whose handler runs VideoRecorder.startEncoding off the caller's thread, one
 * queued start at a time.
 */
package com.fenriro.android.sdk.camera;

import threading.HandlerThreadBase;

public class RecordStartThread extends HandlerThreadBase<RecordStartHandler> {

    public RecordStartThread() {
        super("RecordStartThread");
    }

    @Override
    protected RecordStartHandler createHandler() {
        return new RecordStartHandler(this);
    }

    void startRecording(VideoRecorder gpuProcessor) {
        gpuProcessor.startEncoding();
    }
}
