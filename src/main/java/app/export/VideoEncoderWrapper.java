/*
 * Wraps a MediaEncoder2 and an EGL surface that feeds its input, so each rendered frame can be
 * stamped and submitted. The constructor creates and prepares the encoder, starts recording and
 * makes the input surface current. Callers then repeat flush, draw and writeFrame, and finish with
 * release. Completion and errors from the encoder arrive through one callback, which routes
 * success to the export callback and errors to the registered ErrorListener.
 */
package app.export;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;

import app.effects2.ExportCallback;
import app.export3.ExportParams;
import app.gl.EglCore;
import app.gl.EncoderInput;
import app.media.encoding.AudioThreadFactory;
import app.media.encoding.EncoderConfig;
import app.media.encoding.MediaEncoder2;
import app.video.export.ErrorListener;

class VideoEncoderWrapper {
    private final MediaEncoder2 muxer;
    private final EncoderInput sourceReader;
    /**
     * Null until setListener is called and cleared again by release; each use checks for null.
     */
    private ErrorListener listener;

    VideoEncoderWrapper(
            String threadName,
            AudioThreadFactory audioThreadFactory,
            EncoderConfig encoderConfig,
            EglCore eglCore,
            MediaFormat audioFormat,
            ExportParams source,
            ExportCallback callback
    ) throws IOException {
        this.muxer = createMuxer((file, durationUs, error) -> {
            onMuxerComplete(encoderConfig, callback, file, durationUs, error);
        }, audioThreadFactory, threadName, encoderConfig, eglCore, audioFormat, source);

        // The input surface can only be taken from the muxer after prepare has succeeded in
        // createMuxer.
        this.sourceReader = new EncoderInput(eglCore, this.muxer.getInputSurface(), true);

        muxer.startRecording();
        sourceReader.makeCurrent();
    }

    private static MediaEncoder2 createMuxer(
            ExportCallback callback,
            AudioThreadFactory audioThreadFactory,
            String threadName,
            EncoderConfig encoderConfig,
            EglCore eglCore,
            MediaFormat audioFormat,
            ExportParams source
    ) throws IOException {
        try {
            MediaEncoder2 muxer = new MediaEncoder2(
                    callback,
                    audioThreadFactory,
                    threadName,
                    encoderConfig,
                    null,
                    0L,
                    1.0f,
                    audioFormat,
                    source.getSize(),
                    source.getUseHevcIfPossible()
            );
            // On failure the EGL core is released here, so a caller that catches this IOException
            // must not use that EglCore again.
            muxer.prepare();
            return muxer;
        } catch (IOException e) {
            e.printStackTrace();
            eglCore.release();
            throw new IOException();
        }
    }

    private void onMuxerComplete(EncoderConfig encoderConfig, ExportCallback callback, File file, long durationUs, Throwable error) {
        if (error != null) {
            if (listener != null) {
                listener.onError(error);
            }
        } else {
            String path1 = file.getAbsolutePath();
            String path2 = encoderConfig.getOutputFile().getPath();
            // Success is reported only when the finished file is the configured output file;
            // completions for any other file are ignored.
            if (path1.equals(path2)) {
                callback.onComplete(file, durationUs, null);
            }
        }
    }

    void writeFrame(long timeUs) {
        sourceReader.setPresentationTime(timeUs);
        // swapBuffers submits the frame just drawn, carrying the presentation time set on the line
        // before.
        sourceReader.swapBuffers();

        try {
            muxer.signalEndOfStream();
        } catch (IllegalStateException e) {
            // If signalEndOfStream throws IllegalStateException, onSingleFrame is called and the
            // exception goes to the listener; processFrame still counts the frame.
            muxer.onSingleFrame();

            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public void release() {
        // Clearing the listener first keeps errors raised during shutdown from reaching the export
        // task.
        listener = null;
        muxer.awaitAudioFinish();
        muxer.stopRecording();
        muxer.waitForFinish();
        // The input surface is released only after the muxer has stopped and finished.
        sourceReader.release();
    }

    void flush() {
        sourceReader.makeCurrent();
    }

    void setListener(ErrorListener listener) {
        this.listener = listener;
    }
}
