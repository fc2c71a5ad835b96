/*
 * Drives one encoding session. startEncoding builds and starts a MediaEncoder2, writeVideoFrame
 * pushes GL frames into the encoder's input surface, writeAudio sets a speed-scaled presentation
 * time on that input and swaps its buffers, and cancelRecording stops the session. When audio
 * sources are given, they are written to a .wav file beside the video and the encoder receives
 * only the track inputs; otherwise it receives both. The encoder reports completion through
 * frameSink, which notifies the controller and the event listener.
 */
package com.fenriro.android.sdk.camera;

import android.net.Uri;
import android.util.Size;

import app.effects2.ExportCallback;
import app.media.encoding.AudioFrameSink;
import app.media.encoding.EncoderConfig;
import app.media.encoding.MediaEncoder2;
import app.media.encoding.TrackAdapter;
import app.media.encoding.TrackInput;
import capture.RecordEventListener;
import camera.capture.RecordedVideoInfo;
import camera.capture.WavFileWriter;

import timing.TimestampLatch;

import app.gl.EglCore;
import app.gl.EncoderInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoRecorder {

    /**
     * Times are stretched by 1/speedFactor, so a zero value would give an infinite scale.
     */
    private final float speedFactor;
    private final String outputPath;
    private final Size frameSize;
    private final RecordController recorderCallbacks;
    private final boolean hasAudio;
    private final WavFileWriter audioFile;
    private final String audioPath;
    /**
     * The track inputs handed to the encoder: either trackInputs alone, or trackInputs followed by
     * the audio sources.
     */
    private final List<TrackInput> audioSources;
    private final RecordEventListener eventListener;
    private final ExportCallback frameSink;
    private MediaEncoder2 encoder;
    /**
     * First sample time seen by writeAudio in this session. -1 means no sample yet; startEncoding
     * resets it.
     */
    private long startTimeUs = -1;
    /**
     * Created lazily on the first accepted video frame, from the encoder's input surface;
     * releaseAudio releases it.
     */
    private EncoderInput audioRecorder;
    /**
     * Volatile, so a stop set on one thread is seen by frame writes made on another.
     */
    private volatile boolean stopped = false;

    VideoRecorder(String videoPath,
                  float speedFactor,
                  RecordController recorderCallbacks,
                  RecordEventListener eventListener,
                  Size frameSize,
                  List<TrackInput> audioSources,
                  List<TrackInput> trackInputs,
                  boolean hasAudio) throws IOException {
        this.outputPath = videoPath;
        this.speedFactor = speedFactor;
        this.recorderCallbacks = recorderCallbacks;
        this.eventListener = eventListener;
        this.frameSize = frameSize;
        // Non-empty audio sources go to a WavFileWriter at videoPath plus ".wav", and the encoder
        // then gets trackInputs only.
        if (!audioSources.isEmpty()) {
            audioPath = videoPath + ".wav";
            audioFile = new WavFileWriter(audioPath, audioSources);
            this.audioSources = trackInputs;
        } else {
            audioFile = null;
            audioPath = null;
            // A fresh list, so neither caller list is modified. The order is trackInputs first,
            // then the audio sources.
            List<TrackInput> tracks = new ArrayList<>();
            tracks.addAll(trackInputs);
            tracks.addAll(audioSources);
            this.audioSources = tracks;

        }
        // onFinished receives the constructor's trackInputs, so the last RecordedVideoInfo
        // argument is true only when trackInputs was non-empty.
        frameSink = (file, durationUs, exception) -> onFinished(trackInputs, file, durationUs, exception);

        this.hasAudio = hasAudio;
    }

    // stretches the interval since startVideoUs by the inverse of the speed factor
    private long scaleTime(long startVideoUs, long timeUs) {
        // Example: with a start of 1,000,000, a time of 1,500,000 and a speed of 2.0, the result
        // is 1,000,000 + 0.5 × 500,000 = 1,250,000. The long cast truncates toward zero.
        return startVideoUs + (long) (1.0 / speedFactor * (timeUs - startVideoUs));
    }

    private void onFinished(List<TrackInput> audioSources, File file, long durationUs, Throwable exception) {
        // A result with no file, a duration of -1 and no error is ignored, so neither listener is
        // told of it.
        if (!file.exists() && durationUs == -1 && exception == null) {
            return;
        }
        // The controller is notified before the event listener receives the RecordedVideoInfo.
        recorderCallbacks.notifyFinished(file, durationUs, exception);
        RecordedVideoInfo info;
        info = new RecordedVideoInfo(file, audioPath != null ? new File(audioPath) : null, durationUs, !audioSources.isEmpty());
        eventListener.onRecordFinished(info);
    }

    void cancel() {
        // Once stopped, the encoder's stop is queued and its codec goes: no drain request follows.
        if (!stopped) {
            encoder.signalEndOfStream();
        }
    }

    public AudioFrameSink getAudioSource() {
        // The .wav writer takes precedence. Otherwise the encoder's own audio sink is returned, or
        // null before startEncoding has created an encoder.
        AudioFrameSink source = audioFile;
        return source != null ? source : encoder != null ? encoder.getAudioSource() : null;
    }

    void startEncoding() {
        try {
            // Resets the per-session state, so a recorder can be started again after a stop.
            stopped = false;
            startTimeUs = -1;
            encoder = new MediaEncoder2(frameSink,
                new TrackAdapter(audioSources),
                outputPath,
                new EncoderConfig(audioSources, Uri.EMPTY),
                null,
                null,
                speedFactor,
                null,
                frameSize,
                hasAudio);
            encoder.prepare();
            encoder.startRecording();

            // Posted only after prepare and startRecording both succeed. Any exception goes to
            // onError instead, and no start is posted.
            recorderCallbacks.postRecordStart(this);
        } catch (Exception e) {
            eventListener.onError(e);
        }
    }

    public void releaseAudio() {
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    boolean writeVideoFrame(EglCore eglContext, long presentationTime) {
        // After cancelRecording, no frame reaches the encoder; false tells the caller nothing was
        // written.
        if (stopped) {
            return false;
        }

        TimestampLatch extraInfo = encoder.getExtraInfo();
        // A frame passes if the encoder has no TimestampLatch, or if the latch's
        // hasWaiterAtOrBefore accepts the frame's scaled time. Otherwise the frame is skipped.
        boolean hasWaiter = extraInfo == null
            || extraInfo.hasWaiterAtOrBefore(scaleTime(encoder.getStartTime(), presentationTime));
        if (!hasWaiter) {
            return false;
        }

        // Built on the first accepted frame and reused for every later frame.
        if (this.audioRecorder == null) {
            this.audioRecorder = new EncoderInput(eglContext, encoder.getInputSurface(), true);
        }
        return this.audioRecorder.encodeFrame();
    }

    void cancelRecording() {
        stopped = true;
        // The .wav file is finished before the encoder is told to stop.
        if (audioFile != null) {
            audioFile.finish();
        }
        // Stopped before its first frame: the sound waiting for one goes on to its end.
        TimestampLatch latch = encoder.getExtraInfo();
        if (audioRecorder == null && latch != null) {
            latch.setTimestamp(encoder.getStartTime());
        }
        encoder.stopRecording();
    }

    long writeAudio(long sample) {
        // The first sample anchors startTimeUs for the return value. This is separate from the
        // encoder's start time, which is used for the presentation stamp.
        if (startTimeUs == -1) {
            startTimeUs = sample;
        }
        long scaled = scaleTime(encoder.getStartTime(), sample);
        TimestampLatch extraInfo = encoder.getExtraInfo();
        if (extraInfo != null) {
            extraInfo.setTimestamp(scaled);
        }

        // audioRecorder is set only in writeVideoFrame, so a video frame must have been written
        // before this call.
        audioRecorder.setPresentationTime(scaled);
        audioRecorder.swapBuffers();

        // Returns the scaled time elapsed since the first sample. At speed 0.5, a sample 100,000
        // after the first yields 200,000.
        return scaleTime(startTimeUs, sample) - startTimeUs;
    }
}
