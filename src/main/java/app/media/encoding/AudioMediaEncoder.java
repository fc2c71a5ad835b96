/*
 * Feeds raw audio buffers into a MediaCodec encoder and relies on the MediaEncoder base to drain
 * encoded output into the muxer. prepare must be called first, because it creates, configures and
 * starts the codec. encodeBuffer drains pending output and waits for a free input slot, draining
 * while it waits. It then copies as much data as fits and queues it with the given timestamp.
 * stopEncoding sets a stop flag and pushes a small zero-filled buffer at the next expected
 * timestamp. That buffer is queued with the end-of-stream flag, output is drained to the end and
 * the codec is closed. Later calls to encodeBuffer return at once.
 */
package app.media.encoding;

import app.media.RecordingParams;
import timing.EncoderCallback;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps an audio media codec.
 */
@SuppressWarnings({"NullableProblems", "UnusedReturnValue"})
public class AudioMediaEncoder extends MediaEncoder implements AudioExportThread.BufferEncoder {

    // Set once end of stream has been queued or the encoder closed after a failure; from then on,
    // input is ignored.
    private boolean endOfStreamQueued;
    // Timestamp expected for the buffer after the last one queued; stopEncoding uses it for the
    // end-of-stream buffer.
    private long nextPresentationTimeUs;
    private boolean stopRequested;
    // -1 until prepare starts the codec; stopEncoding measures elapsed time from it and resets it.
    private long startedAtMs = -1L;

    public AudioMediaEncoder(MediaEncoder2 mux, EncoderCallback callback) {
        super(mux, callback);
    }

    private void sendEndOfStream(){
        Log.d(TAG, "Audio. close encoder");
        // END_OF_STREAM drain keeps polling until the end-of-stream output appears; close then
        // releases the codec and stops the muxer.
        drain(DrainMode.END_OF_STREAM);
        close();
    }
    @Override
    public void encodeBuffer(ByteBuffer buffer, long presentationTimeUs) {

        if (endOfStreamQueued) {
            return;
        }

        // Draining first frees output slots, so the codec can hand back an input buffer.
        drain(DrainMode.MULTIPLE_FRAMES);

        int inputBufferIndex;
        int write = 0;
        try {
            // dequeueInputBuffer is called with a zero timeout, so this loop keeps draining output
            // between attempts until an input slot frees up; there is no retry limit.
            while(true){
                inputBufferIndex = codec.dequeueInputBuffer(0);
                if(inputBufferIndex>=0){
                    break;
                }
                drain(DrainMode.MULTIPLE_FRAMES);
            }
            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
            if (inputBuffer != null) {

                ((Buffer) buffer).limit(Math.min(buffer.limit(), inputBuffer.capacity()));
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer);
                // After clear the position starts at 0, so the position after put is the byte
                // count copied.
                write = inputBuffer.position();

                if (!stopRequested) {
                    codec.queueInputBuffer(inputBufferIndex, 0, write, presentationTimeUs, 0);
                } else {
                    codec.queueInputBuffer(inputBufferIndex, 0, write, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfStreamQueued = true;
                    sendEndOfStream();
                }
            }

        } catch (Throwable error) {
            Log.w(TAG, "Audio. Cannot process buffer", error);
            // If the failure happens while stopping, the codec is closed and further input is
            // refused, so end of stream is not attempted again.
            if (stopRequested && !endOfStreamQueued) {
                endOfStreamQueued = true;
                close();
            }
        }
        // The next timestamp is this one plus the play time of the bytes actually written; write
        // stays 0 if no input buffer was obtained.
        nextPresentationTimeUs = presentationTimeUs+ RecordingParams.audioFrameDurationMicros(write);

        if (listener != null) {
            listener.onFrameQueued();
        }
    }

    @Override
    public void stopEncoding() {
        long millis = SystemClock.elapsedRealtime() - startedAtMs;
        startedAtMs = -1L;
        Log.d(TAG, "Audio. Stop encoding. Duration = "+millis+" ms");
        stopRequested = true;
        // ByteBuffer.allocate returns zeroed bytes, so this buffer is one silent sample of
        // getBytesPerSample bytes, used only to carry the end-of-stream flag.
        ByteBuffer empty = ByteBuffer.allocate(RecordingParams.getBytesPerSample());
        // stopRequested is already set, so encodeBuffer takes the end-of-stream branch.
        encodeBuffer(empty,nextPresentationTimeUs);
    }

    public void prepare(){
        try{
            Log.d(TAG, "Audio. prepare");
            this.codec = MediaCodec.createEncoderByType(RecordingParams.getAudioMimeType());
            // RecordingParams supplies both the MIME type and the full format; the codec is
            // configured for encoding with no surface.
            codec.configure(RecordingParams.createAudioFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            startedAtMs = SystemClock.elapsedRealtime();
            Log.d(TAG, "Audio. prepare -> start");
            codec.start();
        } catch (IOException error) {
            Log.w(TAG, "Audio. Cannot prepare", error);

        }
    }

    @Override
    protected boolean isVideo() {
        return false;
    }
}
