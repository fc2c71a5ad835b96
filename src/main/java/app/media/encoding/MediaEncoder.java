/*
 * Base class for the audio and video codec wrappers. It holds the MediaCodec that a subclass's
 * prepare creates and moves encoded output from it into a shared MediaEncoder2 muxer. drain
 * handles the one output-format change by adding a track and starting the muxer, waiting on the
 * muxer's monitor if it has not started yet. It writes each non-config output sample to the muxer
 * and stops according to the DrainMode. It also tracks first and last presentation timestamps for
 * getDurationMs. close stops and releases the codec, and stops the muxer only if this encoder's
 * drain saw the format change.
 */
package app.media.encoding;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import timing.EncoderCallback;

@SuppressWarnings("UnusedReturnValue")
abstract class MediaEncoder implements AutoCloseable {

    static final String TAG = "MediaEncoder";

    /**
     * Package-private so subclasses can assign it in prepare; it is null before prepare and after
     * close.
     */
    MediaCodec codec;
    private final MediaEncoder2 muxer;
    private final MediaCodec.BufferInfo bufferInfo;
    private boolean muxerStarted;
    /**
     * Set from muxer.addTrack on the format change; -1 until then.
     */
    private int trackIndex = -1;
    final EncoderCallback listener;
    /**
     * startPts is taken from the first output with a positive timestamp; lastPts is the largest
     * timestamp seen.
     */
    private boolean firstFrame = true;
    private long startPts;
    private long lastPts;

    MediaEncoder(MediaEncoder2 muxer,EncoderCallback listener){
        this.muxer = muxer;
        this.listener = listener;
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public void close() {
        Log.d(TAG,"close");
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        // Only an encoder that added its track and saw the muxer start calls muxer.stop; an
        // IllegalStateException from it is logged, not thrown.
        if (muxerStarted) {
            try{
                muxer.stop();
            }catch(IllegalStateException error){
                Log.w(TAG,"Cannot close",error);
            }
        }
    }

    boolean drain(DrainMode mode) {

        String typeName = isVideo()?"video":"audio";
        Log.d(TAG,"Drain encoder. Type = "+typeName+", mode "+mode);

        int encoderStatus;
        // Only video gets signalEndOfInputStream, as its input is a surface; audio ends with a
        // flagged input buffer instead.
        if (mode == DrainMode.END_OF_STREAM && isVideo()) {
            codec.signalEndOfInputStream();
        }

        while (true) {
            try{
                encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 0);
            }catch(IllegalStateException error){
                Log.e(TAG,"Exception while dequeueOutputBuffer",error);
                // On a dequeue failure, the codec is reset and drain reports false.
                codec.reset();
                return false;
            }

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet

                if (mode == DrainMode.END_OF_STREAM) {
                    // we'll keep waiting forever for the EOS frame
                } else {
                    //bail out. either no more frames in this block, or caller only wants a single frame
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw new IllegalStateException("format changed twice");
                }
                MediaFormat newFormat = codec.getOutputFormat();

                // The boolean tells the muxer whether this track is audio.
                trackIndex = muxer.addTrack(newFormat, !isVideo());
                boolean isStarted = muxer.start2();
                if(!isStarted){
                    // Waits in 100 ms slices until the muxer has started or encoding has finished.
                    // An interrupt is logged, the wait ends and drain reports failure.
                    synchronized (muxer){
                        while(!muxer.isMuxerStarted() && !muxer.isEncodingFinished()){
                            try{
                                muxer.wait(100);
                            }catch(InterruptedException error){
                                Log.w(TAG, "Cannot drain encoder", error);
                                Thread.currentThread().interrupt();
                                return false;
                            }
                        }
                    }
                }
                // The callback fires only once the muxer has started, or encoding has finished,
                // while waiting.
                if(listener!=null) listener.onFormatChanged();

                muxerStarted = true;
            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                // A first output at timestamp 0 does not set startPts. For example, outputs at 0
                // and then 23220 µs make startPts 23220.
                if(firstFrame && bufferInfo.presentationTimeUs>0){
                    startPts = bufferInfo.presentationTimeUs;
                    firstFrame = false;
                }
                // Using max keeps lastPts from moving back if outputs arrive out of order.
                lastPts = Math.max(lastPts,bufferInfo.presentationTimeUs);
                ByteBuffer encodedData = codec.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    throw new IllegalArgumentException("Index " + encoderStatus + " is not a dequeued output bufferor the codec is configured with an output surface");
                }
                // codec config data is not written as a sample
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new IllegalStateException("muxer hasn't started");
                    }
                    // adjust the ByteBuffer values to match BufferInfo
                    if (bufferInfo.offset > 0) {
                        ((Buffer) encodedData).position(bufferInfo.offset);
                        ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    }
                    // On a failed write, the buffer is still returned to the codec and drain
                    // reports false.
                    if(!muxer.writeSampleData(trackIndex, typeName, encodedData, bufferInfo)){
                        codec.releaseOutputBuffer(encoderStatus, false);
                        return false;
                    }
                }

                codec.releaseOutputBuffer(encoderStatus, false);

                // SINGLE_FRAME stops after one output buffer; other modes continue until the
                // end-of-stream flag. MULTIPLE_FRAMES also stops when no output is ready.
                if (mode != DrainMode.SINGLE_FRAME&&(bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    //keep writing frames
                    continue;
                } else {
                    //out of while
                    break;
                }
            }
        }
        // Reached when the loop ends without a failure. Callers treat false as a dequeue error, a
        // failed write or an interrupted muxer wait.
        return true;
    }

    long getDurationMs(){

        // One 30 fps frame (33,333 µs) is added to the span. For example, startPts 1,000,000 and
        // lastPts 4,000,000 give 3,033,333 µs, which rounds to 3033 ms.
        long durationUs = lastPts-startPts + TimeUnit.SECONDS.toMicros(1)/30;
        double durationMs = durationUs/1e3;
        return Math.round(durationMs);
    }

    protected abstract boolean isVideo();

    protected enum DrainMode {
        END_OF_STREAM,
        SINGLE_FRAME,
        MULTIPLE_FRAMES
    }
}
