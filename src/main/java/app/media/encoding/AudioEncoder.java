/*
 * Takes audio frames from several source tracks on a dedicated handler thread and turns them into
 * encoded audio through a BufferEncoder. deliver wraps each frame with its track UUID and posts it
 * as message 1. On the handler thread, that message is passed to a FrameMuxer built from the track
 * list with a volume per track. The muxer's callback rewinds each output buffer, converts its
 * timestamp to microseconds and hands it to the encoder. stopThread posts message 2, which stops
 * the encoder, notifies the listener and ends the thread. Both messages share one queue, so frames
 * delivered before the stop are processed before it.
 */
package app.media.encoding;

import app.media.FrameMuxer;
import app.media.TimedBuffer;
import app.ui2.TimeUtils;

import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import kotlin.Unit;

import threading.HandlerBase;
import threading.HandlerThreadBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioEncoder extends HandlerBase<AudioEncoder.AudioEncoderThread> implements AudioFrameSink,AudioExportThread {
    private AudioEncoder(AudioEncoderThread thread) {
        super(thread);
    }
    /**
     * Builds the worker thread from the encoder, listener and track list, and returns the handler
     * that startHandler yields for it.
     */
    static AudioEncoder create(AudioExportThread.BufferEncoder encoder, AudioExportThread.AudioEncoderListener listener, List<TrackInput> sourceTracks){
        return new AudioEncoderThread(encoder,listener,sourceTracks).startHandler();
    }
    @Override
    public AudioFrameSink getEncoder() {
        return this;
    }

    @Override
    public void join() {

    }

    @Override
    public void stopThread() {
        // Message 2 is queued behind any frame messages already posted, so those frames reach the
        // encoder before it is stopped.
        sendMessage(obtainMessage(2));
    }


    @Override
    public void handleMessage(Message msg) {
        AudioEncoderThread owner = getOwner();
        // With no owner thread left, the message is dropped.
        if(owner==null) return;
        switch(msg.what){
            case 1:
                owner.queueFrame((EncodeRequest)msg.obj);
                break;
            case 2:
                owner.finishEncoding();
                // finishEncoding runs first, so the encoder has received end of stream and the
                // listener has been told before the thread ends.
                owner.finish();
                break;
            default:
                // Only codes 1 and 2 are posted by this class; any other code is a programming
                // error.
                throw new IllegalArgumentException("Unknown Message "+msg.what);
        }
    }

    @Override
    public void deliver(ParcelUuid destinationUuid, TimedBuffer frame) {
        // A Message carries a single object, so the target UUID and the frame are packed together.
        EncodeRequest request = new EncodeRequest(destinationUuid, frame);
        sendMessage(obtainMessage(1,request));
    }

    public static class AudioEncoderThread extends HandlerThreadBase<AudioEncoder>{

        private final AudioExportThread.BufferEncoder encoder;
        private final AudioExportThread.AudioEncoderListener listener;
        private final FrameMuxer mixer;

        AudioEncoderThread(AudioExportThread.BufferEncoder encoder, AudioEncoderListener listener, List<TrackInput> sourceAudioTracks) {
            super("EncoderThreadAudio");
            this.encoder = encoder;
            this.listener = listener;
            List<FrameMuxer.TrackSpec> tracks = new ArrayList<>(sourceAudioTracks.size());
            // First pass only checks whether any track is marked primary; volumes depend on that
            // answer.
            boolean hasPrimaryTrack = false;
            for(TrackInput track : sourceAudioTracks){
                if(track.isPrimary()){
                    hasPrimaryTrack = true;
                    break;
                }
            }

            for (TrackInput track : sourceAudioTracks) {
                float volume = 1;
                // When a primary track exists, every other track is attenuated. For example, one
                // primary mic and two other tracks get volumes 1, 0.125 and 0.125; with no primary
                // track all three stay at 1.
                if (hasPrimaryTrack && !track.isPrimary()) {
                    volume = 0.125f;
                }
                Log.d("AudioPreProcessor","Add encoder source param. Type = "+track.getType()+", volume = "+volume+", id = "+track.getTrackId());
                tracks.add(new FrameMuxer.TrackSpec(track.getTrackId(),volume));
            }
            // The muxer calls back with each output frame; it runs on whichever thread calls
            // mixer.deliver, which here is the handler thread.
            this.mixer = new FrameMuxer(tracks,frame -> processFrame(frame));
        }
        private Unit processFrame(TimedBuffer frame) {
            encodeFrame(frame);
            // The callback has a Kotlin Unit return type, so returning null satisfies the
            // signature.
            return null;
        }

        private void encodeFrame(TimedBuffer frame){
            ByteBuffer buffer = frame.getBuffer();
            ((Buffer) buffer).rewind();
            double seconds = frame.getTimestampSec().doubleValue();
            // Seconds are scaled by the value secondsToMicros gives for one second; if that is
            // 1,000,000, a 0.25 s timestamp becomes 250,000 µs.
            long micros = (long)(seconds* TimeUtils.secondsToMicros(1.0));
            encoder.encodeBuffer(buffer, micros);
            // The frame is released only after encodeBuffer has returned.
            frame.release();
        }

        @Override
        protected AudioEncoder createHandler() {
            return new AudioEncoder(this);
        }

        void queueFrame(EncodeRequest request){
            // The muxer is keyed by track UUID, which must match an id from the TrackSpec list
            // built in the constructor.
            mixer.deliver(request.uuid,request.frame);
        }

        void finishEncoding(){
            encoder.stopEncoding();
            // The listener is optional; without it, only the encoder is stopped.
            if(listener!=null) listener.onAudioEncodingFinished();
        }

    }

    /**
     * Immutable pair carried as Message.obj from deliver to queueFrame.
     */
    private static class EncodeRequest{
        final ParcelUuid uuid;
        final TimedBuffer frame;

        public EncodeRequest(ParcelUuid uuid,TimedBuffer frame) {
            this.uuid = uuid;
            this.frame = frame;
        }
    }
}
