/*
 * Runs video-encoder draining on its own handler thread. encodeSingleFrame posts message 1, which
 * drains one output buffer. If that drain reports false, the listener's onSingleFrame runs and the
 * thread finishes. requestStop drops every pending message and posts message 2. Message 2 drains
 * ready output, then drains to end of stream, closes the codec, reports the measured duration and
 * finishes the thread.
 */
package app.media.encoding;

import android.os.Message;

import threading.HandlerBase;
import threading.HandlerThreadBase;

class VideoEncoder extends HandlerBase<VideoEncoder.VideoEncoderThread> {
    private VideoEncoder(VideoEncoderThread thread) {
        super(thread);
    }
    static VideoEncoder create(VideoMediaEncoder encoder,VideoEncoderListener callback){
        return new VideoEncoderThread(encoder,callback).startHandler();
    }

    void encodeSingleFrame(){
        sendMessage(obtainMessage(1));
    }
    void requestStop(){
        // Clearing the queue first keeps queued single-frame drains from running after the stop.
        removeCallbacksAndMessages(null);
        sendMessage(obtainMessage(2));
    }
    @Override
    public void handleMessage(Message msg) {
        VideoEncoderThread owner = getOwner();
        // Messages arriving after the owner thread is gone are dropped.
        if(owner==null) return;
        switch(msg.what){
            case 1:
                owner.drainSingleFrame();
                break;
            case 2:
                owner.drainAndClose();
                owner.finish();
                break;
            default:
                throw new IllegalArgumentException("Unknown Message "+msg.what);
        }
    }

    static class VideoEncoderThread extends HandlerThreadBase<VideoEncoder>{
        private final VideoMediaEncoder encoder;
        private final VideoEncoderListener listener;

        VideoEncoderThread(VideoMediaEncoder encoder, VideoEncoderListener listener) {
            super("EncoderThreadVideo");
            this.encoder = encoder;
            this.listener = listener;
        }

        @Override
        protected VideoEncoder createHandler() {
            return new VideoEncoder(this);
        }
        void drainSingleFrame(){
            boolean hasMoreData = encoder.drain(MediaEncoder.DrainMode.SINGLE_FRAME);

            // drain returns false only on a dequeue error, a failed muxer write or an interrupted
            // muxer wait, so this branch runs on those outcomes.
            if(!hasMoreData){
                if(listener!=null) listener.onSingleFrame();
                finish();
            }
        }

        void drainAndClose(){
            // MULTIPLE_FRAMES first collects output that is already ready. END_OF_STREAM then
            // signals end of input and waits for the final buffer.
            encoder.drain(MediaEncoder.DrainMode.MULTIPLE_FRAMES);
            encoder.drain(MediaEncoder.DrainMode.END_OF_STREAM);
            encoder.close();
            // Timestamps survive close, since close touches only the codec and muxer, so the
            // duration can be read afterwards.
            long durationMs = encoder.getDurationMs();
            if(listener!=null) listener.onDurationMeasured(durationMs);
        }
    }

    public interface VideoEncoderListener {
        void onSingleFrame();
        void onDurationMeasured(long durationMs);
    }
}
