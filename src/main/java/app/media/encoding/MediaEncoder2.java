/*
 * Coordinates a video encoder and an optional audio encoder that write into one MP4 MediaMuxer,
 * plus a second audio-only MP4 muxer at the configured audio Uri's path when one is requested.
 * Callers construct it, then call prepare and startRecording, later stopRecording, and then
 * awaitAudioFinish or waitForFinish. The encoders call back into addTrack, start2, writeSampleData
 * and stop, so both muxers start once every required track has started and are released when the
 * start count falls back to zero. Listener callbacks set volatile finished or failed flags and
 * call tryFinish, which reports the result through the ExportCallback once. Synchronized methods
 * guard muxer state, while a separate lock and condition carry the audio start signal.
 */
package app.media.encoding;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import app.effects2.ExportCallback;
import app.media.MediaDurationProvider;

import app.ui2.TimeUtils;

import timing.TimestampLatch;
import timing.EncoderCallback;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MediaEncoder2 implements
        AudioExportThread.AudioEncoderListener, VideoEncoder.VideoEncoderListener,
        AudioPuller.PullerListener {

    private static final String TAG = "MediaEncoder";
    /**
     * Tracks that must call start2 before the muxers start: 2 when audio is recorded, 1 without.
     */
    private final int requiredTracks;

    /**
     * Muxer index of the audio track, set by addTrack; writeSampleData compares against it, and -1
     * matches no index a MediaMuxer hands out.
     */
    private int audioTrackIndex = -1;
    /**
     * Number of encoders that have started; the muxer starts once all required tracks are there.
     */
    private int startCount;

    private final ExportCallback callback;

    final AudioThreadFactory audioThreadFactory;

    private final boolean recordAudio;

    private volatile boolean videoFinished;
    private volatile boolean audioFinished;
    private volatile boolean audioStopped;

    private volatile boolean failed = false;

    private final MediaMuxer muxer;
    private final MediaMuxer audioMuxer;
    private final File outputFile;

    private final VideoMediaEncoder surfaceEncoder;
    private final AudioMediaEncoder audioRecorder;
    private final EncoderConfig config;

    /**
     * Null means unset; startRecording then fills it from System.nanoTime, and stopRecording
     * measures elapsed time from it.
     */
    private Long startTime;

    private AudioExportThread audioThread;
    private VideoEncoder videoEncoder;
    private AudioPuller audioEncoder;

    private final TimestampLatch metadata;

    private final float frameRate;

    /**
     * Presentation time of the last audio sample written; 0 means none has been written yet.
     */
    private long lastAudioPresentationUs;
    private volatile long lastVideoTimeUs;

    private volatile boolean completed;

    private boolean muxerStarted;

    /**
     * Kept apart from the object monitor because startRecording waits for onStart while holding
     * that monitor, and onStart must be able to run without it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition audioStartedCondition = lock.newCondition();
    private boolean audioStarted;

    public MediaEncoder2(ExportCallback callback, AudioThreadFactory audioThreadFactory,
                         String outputPath, EncoderConfig encoderConfig, EncoderCallback timingSource,
                         Long startOffset, float frameRate, MediaFormat encoderFormat,
                         Size imageSize, boolean lowExportDelayWorkaround) throws IOException {

        this.audioThreadFactory = audioThreadFactory;
        this.config = encoderConfig;
        this.recordAudio = !encoderConfig.isAudioDisabled();

        this.callback = callback;
        this.startTime = startOffset;
        this.frameRate = frameRate;

        try {
            // new File throws NullPointerException for a null path, which is turned into an
            // IllegalArgumentException here.
            this.outputFile = new File(outputPath);
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("This app has no permission of writing external storage.pathname parameter is null.");
        }
        muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // A reference comparison: any audio Uri object other than the Uri.EMPTY instance itself
        // requests the extra audio-only file.
        final boolean requestExportAudio = encoderConfig.getAudioUri() != Uri.EMPTY;
        Log.d(TAG, "Muxer. Output file = " + outputFile.getAbsolutePath()
                + "; mRecordAudio = " + recordAudio + "; requestExportAudio = " + requestExportAudio);
        if (requestExportAudio) {
            File audioFile = new File(encoderConfig.getAudioUri().getPath());
            try {
                audioMuxer = new MediaMuxer(audioFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                // The main muxer is already open, so it is released before the exception leaves
                // the constructor.
                muxer.release();
                throw e;
            }
        } else {
            audioMuxer = null;
        }

        surfaceEncoder = new VideoMediaEncoder(this, timingSource, encoderFormat, imageSize, frameRate, lowExportDelayWorkaround);
        //can be null if no audio
        audioRecorder = recordAudio ? new AudioMediaEncoder(this, timingSource) : null;

        requiredTracks = recordAudio? 2 : 1;

        // A latch exists only when an audio track input is configured; startRecording hands it to
        // AudioPuller.
        metadata = encoderConfig.getAudioTrackInput() != null ? new TimestampLatch() : null;
    }

    /*
     * Reports the result once all required encoders have finished or encoding has failed.
     */
    private synchronized void tryFinish() {
        // Returns without setting completed, so a later call can still report a result.
        if (!outputFile.exists()) {
            Log.w(TAG, "Muxer. Recorded file " + outputFile.getAbsolutePath() + " does not exist. The user might have cleared session!");
            return;
        }
        // With audio, video encoding, audio encoding and audio stopping must all be done; without
        // audio, video alone decides.
        final boolean finished = recordAudio ? videoFinished && audioFinished && audioStopped : videoFinished;
        // A result, success or failure, is reported only once.
        if ((finished || failed) && !completed) {
            long d = 0;
            Exception e = null;
            try {
                final String path = outputFile.getPath();
                Log.d(TAG, "Muxer. Extracting duration from = " + path);
                final MediaDurationProvider durationExtractor = new MediaDurationProvider(true);
                // The duration is read back from the written file; on an exception d stays 0 and
                // that exception is reported.
                d = durationExtractor.getDurationMsFromPath(path);
            } catch (IOException | IllegalArgumentException exception) {
                e = exception;
                Log.w(TAG, "Muxer. DurationExtractor exception: " + e.getMessage());
                failed = true;
            }
            // A failure flagged by a callback carries no exception of its own, so a generic one is
            // supplied.
            if (failed && e == null) {
                e = new IllegalStateException("Media encoding failed");
            }
            notifyCompleted(outputFile, d, e);
            completed = true;
        }
    }

    private void notifyCompleted(File path, long duration, Throwable exception) {
        if (callback != null) {
            Log.d(TAG, "Muxer. onMediaEncodingCompleted. Output = " + path.getAbsolutePath());
            callback.onComplete(path, duration, exception);
        }
    }

    /*
     * AudioEncoderListener
     */
    @Override
    public synchronized void onAudioEncodingFinished() {
        Log.d(TAG, "Muxer. Audio encoding finished");
        audioFinished = true;
        // The audio-only file is reported separately with duration -1 and no error, ahead of any
        // main result from tryFinish.
        notifyCompleted(new File(config.getAudioUri().getPath()), -1, null);
        tryFinish();
    }

    /*
     * VideoEncoderListener
     */
    @Override
    public synchronized void onDurationMeasured(long finalDuration) {
        Log.d(TAG, "Muxer. Video encoding finished!");
        videoFinished = true;
        lastVideoTimeUs = finalDuration;
        tryFinish();
    }

    @Override
    public void onSingleFrame() {
        Log.w(TAG, "Muxer. Video encoding failed!");
        // Marks the whole encoding as failed, so tryFinish reports an error without waiting for
        // the other flags.
        failed = true;
        tryFinish();
    }

    /*
     * AudioPuller
     */
    @Override
    public void onStart() {
        Log.d(TAG, "Muxer. Audio started");
        lock.lock();
        // Set while holding the lock, so the await loop in startRecording cannot miss the signal.
        audioStarted = true;
        audioStartedCondition.signal(); // signal that audio started
        lock.unlock();
    }

    @Override
    public void onFinish() {
        //recording has stopped
        Log.d(TAG, "Muxer. Audio stopped");
        // One of the three flags tryFinish needs when audio is recorded.
        audioStopped = true;
        if (audioThread != null) {
            audioThread.stopThread();
        }
        tryFinish();
    }

    synchronized int addTrack(MediaFormat format, boolean isAudioChannel) {
        Log.d(TAG, "Muxer. Add track. isAudio = " + isAudioChannel + ", format = " + format);
        // Every track must be added before start2 starts the muxer.
        if (muxerStarted) {
            throw new IllegalStateException("Muxer already started");
        }

        final int trackIndex = muxer.addTrack(format);
        if (isAudioChannel) {
            audioTrackIndex = trackIndex;

            // The audio muxer receives only audio formats, so its first track gets index 0, which
            // writeSampleData uses when writing to it.
            if (null != audioMuxer) {
                audioMuxer.addTrack(format);
            }
        }

        return trackIndex;
    }

    public synchronized boolean isEncodingFinished() {
        // Always false when audio is not recorded; otherwise true as soon as video is done, audio
        // is done or encoding failed.
        return recordAudio && (videoFinished || audioFinished || failed);
    }

    public void signalEndOfStream() {
        // Throws after a failure; otherwise asks the video encoder, once startRecording has
        // created it, to encode a single frame.
        if (failed) {
            throw new IllegalStateException();
        }

        if (videoEncoder != null) {
            videoEncoder.encodeSingleFrame();
        }
    }

    public AudioFrameSink getAudioSource() {
        if (audioThread != null) {
            return audioThread.getEncoder();
        }
        return null;
    }

    public synchronized Surface getInputSurface() {
        return surfaceEncoder.getInputSurface();
    }

    public long getStartTime() {
        // Returns 0 when no start time is set.
        return this.startTime != null ? this.startTime : 0L;
    }

    public TimestampLatch getExtraInfo() {
        return this.metadata;
    }

    // should be synchronized to see true changes made in other threads
    synchronized boolean isMuxerStarted() {
        return muxerStarted;
    }

    public synchronized void prepare() {
        Log.d(TAG, "Muxer. prepare");

        if (surfaceEncoder != null)
            surfaceEncoder.prepare();

        if (audioRecorder != null)
            audioRecorder.prepare();
    }

    synchronized boolean start2() {
        Log.d(TAG, "Muxer. start");
        // Each encoder calls this as it starts. With audio, the first call makes the count 1 and
        // returns false, while the second makes it 2, starts both muxers and returns true;
        // notifyAll wakes threads waiting on this object's monitor.
        final int count = ++this.startCount;
        if (requiredTracks > 0 && count == requiredTracks) {
            muxer.start();
            if (null != audioMuxer)
                audioMuxer.start();
            muxerStarted = true;
            notifyAll();
        }
        return muxerStarted;
    }

    public synchronized void startRecording() {
        Log.d(TAG, "Muxer. start recording");
        if (startTime == null)
            startTime = System.nanoTime();

        videoEncoder = VideoEncoder.create(surfaceEncoder, this);

        if (recordAudio) {
            audioThread = audioThreadFactory.createAudioThread(audioRecorder, this);
            final TrackInput trackInput = config.getAudioTrackInput();
            if (trackInput != null) {
                // AudioPuller feeds the audio thread's encoder, so that encoder must exist before
                // the puller is created.
                if (audioThread.getEncoder() == null) {
                    throw new IllegalStateException("Audio sender must not be null!!!");
                }
                audioEncoder = AudioPuller.create(audioThread.getEncoder(), this, startTime, frameRate, trackInput.getTrackId(), trackInput.isExternal(), metadata);
                audioEncoder.startRecording();
                lock.lock();
                try {
                    // Blocks until onStart sets audioStarted; an interrupt is logged, and
                    // startRecording then returns without waiting any further.
                    while (!audioStarted) {
                        audioStartedCondition.await();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error: ", e);
                }
                lock.unlock();
            }
        }
    }

    synchronized void stop() {
        Log.d(TAG, "Muxer. stop");

        // Each encoder calls this when it is done. The call that brings the count to 0 or below
        // stops and releases both muxers, so with two tracks the first call leaves 1 and does
        // nothing.
        final int count = --startCount;
        if (requiredTracks > 0 && count <= 0) {
            muxer.stop();
            muxer.release();
            if (null != audioMuxer) {
                audioMuxer.stop();
                audioMuxer.release();
            }
            muxerStarted = false;
        }
    }

    public synchronized void stopRecording() {

        Log.d(TAG, "Muxer. Stop recording, mRecordAudio: " + recordAudio);

        if (videoEncoder != null)
            videoEncoder.requestStop();

        if (recordAudio) {
            if (audioEncoder != null) {
                // Elapsed nanoseconds since startTime, plus a thirtieth of
                // TimeUtils.secondsToNanos(1.0), times 1/frameRate and rounded up; the puller
                // stops at startTime plus that value. With frameRate 1 the span passes unchanged,
                // and with 30 it shrinks to a thirtieth.
                final double timeSeconds = (System.nanoTime() - startTime + (TimeUtils.secondsToNanos(1.0) / 30)) * (1.0 / frameRate);
                long timeUs = (long) Math.ceil(timeSeconds);
                audioEncoder.stopAt(startTime + timeUs);
            } else {
                // Without a puller nothing will call onFinish, so audio is marked as stopped here
                // and the thread is stopped directly.
                audioStopped = true;
                if (audioThread != null) {
                    audioThread.stopThread();
                }
            }
        }
    }

    public void awaitAudioFinish() {
        Log.d(TAG, "Muxer. Wait for finishing audio");
        if (audioThread != null) {
            // With no video frame the muxer never started and the audio thread waits for it in
            // drain: the encoding has failed, which ends that wait, and the thread is told to stop.
            if (!isMuxerStarted()) {
                synchronized (this) {
                    failed = true;
                }
                audioThread.stopThread();
            }
            // Blocks until the audio thread ends; this method is not synchronized, so callbacks
            // from that thread can still enter synchronized methods.
            audioThread.join();
        }
    }

    public void waitForFinish() {
        // Polls the volatile flags every 50 ms without locking. An interrupt is printed and
        // polling continues, so the method returns only once failure or the finish condition used
        // by tryFinish holds.
        boolean stop = failed || (recordAudio ? videoFinished && audioFinished && audioStopped : videoFinished);

        while (!stop) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stop = failed || (recordAudio ? videoFinished && audioFinished && audioStopped : videoFinished);
        }
    }

    synchronized boolean writeSampleData(int trackIndex, String type, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        try {
            Log.d(TAG, "Muxer. Write sample data. TrackIndex = " + trackIndex + ", type = " + type + ", size = " + buffer.remaining());
            // Samples that arrive before the first start2 or after the last stop are dropped but
            // still return true.
            if (startCount > 0) {
                if (trackIndex == audioTrackIndex) {
                    // Audio times must rise strictly: with the last at 1000, a sample at 1000 or
                    // 900 is skipped and one at 1001 is written, while a last value of 0 lets any
                    // sample through.
                    if (lastAudioPresentationUs == 0 || lastAudioPresentationUs < bufferInfo.presentationTimeUs) {
                        muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                        if (null != audioMuxer) {
                            audioMuxer.writeSampleData(0, buffer, bufferInfo);
                        }
                        lastAudioPresentationUs = bufferInfo.presentationTimeUs;
                    } else {
                        Log.w(TAG, "Skip audio frame time prev = " + lastAudioPresentationUs
                                + " > current " + bufferInfo.presentationTimeUs
                                + " delta = " + (lastAudioPresentationUs - bufferInfo.presentationTimeUs));
                    }
                } else {
                    muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Muxer. Error while writeSampleData", e);
            return false;
        }

        return true;
    }
}
