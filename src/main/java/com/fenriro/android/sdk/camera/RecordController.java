// The receiver of a recorder's start and end, which the render thread's handler is.
package com.fenriro.android.sdk.camera;

import java.io.File;

interface RecordController {
    void postRecordStart(VideoRecorder recorder);

    void notifyFinished(File file, long durationUs, Throwable error);
}
