/*
 * Records microphone audio with AudioRecord and delivers it to an AudioFrameSink under one UUID.
 * Each delivery is stamped with a running position in nanoseconds. startRecording (message 1)
 * creates the recorder, with optional echo cancellation and noise suppression, and registers a
 * periodic callback. That callback reads one block, trims its start while the position lags the
 * clock's first timestamp, and sends the block on. It sends directly, or through an
 * AudioProcessThread when the starting volume is far enough from 1 to need native processing.
 * stopAt (message 2) sets a stop position. Once the running position reaches it, the recorder
 * stops, effects are released, the processing thread gets its stop marker and the listener's
 * onFinish runs. framePosition is advanced from several threads, so increments take a lock.
 */
package app.media.encoding;

import app.effects.media.Rational;
import app.media.RecordingParams;
import app.media.SimpleAudioSamplesHolder;
import app.ui2.TimeUtils;
import timing.TimestampLatch;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Message;
import android.os.ParcelUuid;

import com.fenriro.sdk.core.encoding.CoreAudioProcessor;

import threading.HandlerBase;
import threading.HandlerThreadBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioPuller extends HandlerBase<AudioPuller.PullerThread> {
    private AudioPuller(PullerThread thread) {
        super(thread);
    }
    /**
     * startingFrame is stored both as the start time and as the initial position, in nanoseconds.
     */
    static AudioPuller create(AudioFrameSink sink,PullerListener listener,long startingFrame,float startingVolume, ParcelUuid uuid,boolean echoCancel,TimestampLatch clock){
        return new PullerThread(sink,listener,startingFrame,startingVolume,uuid,echoCancel,clock).startHandler();
    }
    void stopAt(long nanos){
        // Message arguments are ints, so the long is split. For example, 5,000,000,000 becomes
        // high 1 and low 705,032,704.
        sendMessage(obtainMessage(2,highBits(nanos),lowBits(nanos)));
    }

    void startRecording(){
        sendMessage(obtainMessage(1));
    }

    private static int highBits(long value) { return (int) (value >>> 32); }

    private static int lowBits(long value) { return (int) value; }

    /**
     * The low half is masked to 32 bits; otherwise a negative low int, such as -1, would
     * sign-extend and overwrite the high bits.
     */
    private static long fromBits(int high, int low) { return ((long) high << 32) | (low & 0xFFFFFFFFL); }


    @Override
    public void handleMessage(Message msg) {
        PullerThread owner = getOwner();
        if(owner==null) return;
        switch(msg.what){
            case 1:
                owner.startRecording();
                break;
            case 2:
                long frame = fromBits(msg.arg1, msg.arg2);
                owner.applyStopPosition(frame);
                break;
            default:
                throw new IllegalArgumentException("Unknown Message "+msg.what);
        }
    }

    interface PullerListener{
        void onStart();
        void onFinish();
    }

    static class PullerThread extends HandlerThreadBase<AudioPuller>{

        private static final int SAMPLE_RATE = RecordingParams.getAudioSampleRate();
        private static final int CHANNEL_CONFIG = RecordingParams.getChannelMask();
        private static final int CHANNEL_COUNT = RecordingParams.getChannelCount();
        private static final int AUDIO_FORMAT = RecordingParams.getBitDepthBytes();
        private static final int BYTES_PER_SAMPLE = RecordingParams.getBytesPerSample();

        private int bufferSize;
        private AudioRecord recorder;
        private final AudioFrameSink sink;
        private final TimestampLatch clock;
        private final ParcelUuid uuid;
        /**
         * Reference time for the first periodic callback, which adds the time elapsed since it to
         * the position.
         */
        private final long startTimeNanos;
        /**
         * Volatile because the recorder callback, the processing thread and the handler thread
         * read it; writes go through advancePosition.
         */
        private volatile long framePosition;
        /**
         * Long.MAX_VALUE means no stop has been requested yet.
         */
        private volatile long stopPosition = Long.MAX_VALUE;
        private final Object positionLock = new Object();
        private AcousticEchoCanceler echoCanceler;
        private NoiseSuppressor noiseSuppressor;

        /**
         * Returns the updated position; the lock keeps concurrent increments from being lost.
         */
        private long advancePosition(long delta){
            synchronized (positionLock){
                framePosition+=delta;
                return framePosition;
            }
        }

        /**
         * Fields are nulled after release, so a second call does nothing.
         */
        private void releaseEffects(){
            if(echoCanceler!=null){
                echoCanceler.release();
                echoCanceler=null;
            }
            if(noiseSuppressor!=null){
                noiseSuppressor.release();
                noiseSuppressor=null;
            }
        }

        private final boolean echoCancel;
        /**
         * Inverse of the starting volume, used only to scale the time elapsed before the first
         * callback. A volume of 2.0 gives 0.5.
         */
        private final double timeScale;

        private final AudioProcessThread processor;

        private final PullerListener listener;

        PullerThread(AudioFrameSink sink,PullerListener listener,long startingFrame,float startingVolume,ParcelUuid uuid,boolean echoCancel,TimestampLatch clock) {
            super("AudioPullerThread");
            this.sink = sink;
            this.startTimeNanos = startingFrame;
            this.framePosition = startingFrame;
            this.timeScale = 1.0d/startingVolume;
            this.uuid = uuid;
            this.echoCancel= echoCancel;
            this.clock = clock;

            // Volumes from 0.95 to 1.05 count as unity and skip native processing. For example,
            // 1.0 sends directly, while 0.5 starts a processing thread.
            boolean requiresProcessing = (startingVolume<0.95f) || (startingVolume>1.05f);
            if(requiresProcessing){
                // The returned int is a native processor handle, kept by the processing thread.
                int audioProcessor = CoreAudioProcessor.initRealtimeProcessor(RecordingParams.getChannelCount(), RecordingParams.getAudioSampleRate(), startingVolume);
                processor = new AudioProcessThread(audioProcessor,this);
                processor.start();
            }else{
                processor = null;
            }

            this.listener = listener;
        }

        /**
         * The count from toVideoFrameCount is used directly as a byte offset into buffer. With
         * bufferSize 16000 and a result of 400, bytes 400 to 16000 are copied into a new
         * 15600-byte buffer. If the result is at least bufferSize, null means nothing is left.
         * Both buffers are rewound before returning.
         */
        private ByteBuffer trimBefore(ByteBuffer buffer,long nanos){
            int trimFrames = RecordingParams.toVideoFrameCount(nanos);

            if(bufferSize<=trimFrames)
                return null;
            int trimmedBytes = bufferSize - trimFrames;
            ByteBuffer trimmed = ByteBuffer.allocateDirect(trimmedBytes).order(ByteOrder.nativeOrder());
            ((Buffer) buffer).position(trimFrames);
            trimmed.put(buffer);
            ((Buffer) trimmed).rewind();
            ((Buffer) buffer).rewind();
            return trimmed;
        }

        /**
         * Called from the processing thread. Each buffer is stamped with the current position, and
         * the position is then advanced by its play time. When the stop position is reached, the
         * stop is posted back to the handler, so teardown runs there. Any buffers left in the list
         * are not sent.
         */
        private void sendBuffers(List<ByteBuffer> buffers){
            if(buffers.size()>0){
                for(int tI=0;tI<buffers.size();tI++){
                    ByteBuffer buffer = buffers.get(tI);
                    // The position over the nanoseconds in one second gives the timestamp in
                    // seconds. If that count is 1e9, a position of 1,500,000,000 is 1.5 s.
                    Rational sampleTime = new Rational(framePosition, TimeUtils.secondsToNanos(1.0));
                    sink.deliver(uuid,new SimpleAudioSamplesHolder(sampleTime,buffer));

                    long frameDuration = RecordingParams.audioFrameDurationNanos(buffer.limit());
                    advancePosition(frameDuration);
                    if(framePosition>=stopPosition){
                        handler.stopAt(stopPosition);
                        return;
                    }
                }
            }
        }

        /**
         * Direct path used when there is no processor. Here the stop is handled in place by
         * calling finishRecording.
         */
        private void sendBuffer(ByteBuffer buffer){
            Rational sampleTime = new Rational(framePosition, TimeUtils.secondsToNanos(1.0));
            sink.deliver(uuid,new SimpleAudioSamplesHolder(sampleTime,buffer));
            long frameDuration = RecordingParams.audioFrameDurationNanos(buffer.limit());
            advancePosition(frameDuration);
            if(framePosition>=stopPosition){
                finishRecording();
            }
        }

        /**
         * The recorder is only non-null after a successful startRecording. The 128-byte buffer is
         * the processing thread's stop marker, because run treats 128 bytes or fewer as the last
         * input. listener must be non-null, since onFinish is called unconditionally.
         */
        private void finishRecording() {
            if (recorder != null) {
                recorder.setRecordPositionUpdateListener(null);
                recorder.stop();
                recorder.release();
                releaseEffects();
                if(processor!=null){
                    processor.enqueue(ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()));
                }
            }

            listener.onFinish();
            finish();
        }

        @Override
        protected AudioPuller createHandler() {
            return new AudioPuller(this);
        }

        /**
         * If the position has already passed the stop point, recording ends now; otherwise the
         * next send that reaches it ends it.
         */
        void applyStopPosition(long nanos){
            stopPosition = nanos;
            if(framePosition>=stopPosition){
                finishRecording();
            }
        }
        void startRecording() {

                /*
                compute buffer size from 4000 samples, or the recorder's minimum if that is larger.
                 */

            int desiredNumSamples = 4000;
            // 4000 frames per block. For example, with 2 bytes per sample and 2 channels, the
            // block is 16000 bytes and the callback fires every 4000 frames.
            int desiredBufferSize  =BYTES_PER_SAMPLE*desiredNumSamples*CHANNEL_COUNT;
            int updatePeriod = desiredNumSamples;

                /*
                Create the audio recorder. Echo cancellation records from the voice communication source.
                 */
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            int audioSource;
            // If the recorder's minimum is larger, that minimum is used and the period is
            // recomputed from it. A 20000-byte minimum with 2 bytes and 2 channels gives 5000
            // frames.
            if(desiredBufferSize>=minBufferSize){
                audioSource = MediaRecorder.AudioSource.MIC;
                bufferSize = desiredBufferSize;
            }else{
                audioSource = MediaRecorder.AudioSource.MIC;
                bufferSize = minBufferSize;
                updatePeriod = bufferSize / (BYTES_PER_SAMPLE * CHANNEL_COUNT);
            }

            if (echoCancel) {
                // Echo cancellation overrides the source chosen above; the VOICE_COMMUNICATION
                // source is used instead of MIC.
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            recorder = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

            if (echoCancel) {
                echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
                noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
            // On failed initialization, the recorder and effects are released. The processor gets
            // its stop marker so its thread exits, and then the error is thrown to the handler
            // thread.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                int state = recorder.getState();
                recorder.release();
                recorder = null;
                releaseEffects();
                if(processor!=null){
                    processor.enqueue(ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()));
                }
                throw new IllegalStateException("AudioRecord Initialization failed: " + state);
            }

            recorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                // firstPass triggers the one-time position catch-up and onStart. lastPosition
                // holds the clock value from the first callback and is never updated afterwards.
                private boolean firstPass = true;
                private long lastPosition=-1;
                @Override
                public void onMarkerReached(AudioRecord audioRecord) {

                }

                @Override
                public void onPeriodicNotification(AudioRecord audioRecord) {
                    long nanos = System.nanoTime();
                    if(firstPass){
                        // Time since startTimeNanos is scaled and added to the position. For
                        // example, 200 ms elapsed at volume 2 adds 100,000,000 ns.
                        long prePassTime = nanos-startTimeNanos;
                        advancePosition(Math.round(prePassTime*timeScale));
                        firstPass=false;

                        listener.onStart();
                    }

                    long videoPosition = clock.awaitTimestamp(framePosition);
                    if(lastPosition==-1)
                        lastPosition = videoPosition;
                    // delay is positive only while the position is below the clock value from the
                    // first callback. For example, 1,000,000,000 minus 900,000,000 gives
                    // 100,000,000 ns to trim.
                    long delay = lastPosition - framePosition;
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                    recorder.read(buffer, bufferSize);

                    //if we are behind, trim some off the start.
                    if(delay>0){
                        ByteBuffer trimmedListener = trimBefore(buffer,delay);
                        // remaining is the full block here, because trimBefore rewinds it. valid
                        // becomes the number of bytes dropped, or the whole block when trimBefore
                        // returned null. The position then advances by their duration, so later
                        // data keeps its place on the timeline.
                        int valid = buffer.remaining();
                        if(trimmedListener!=null)
                            valid-=trimmedListener.remaining();
                        long frameDuration = RecordingParams.audioFrameDurationNanos(valid);
                        advancePosition(frameDuration);
                        buffer = trimmedListener;
                    }

                    if (buffer == null) {
                        //the whole buffer was trimmed away
                        return;
                    }
                    if (processor != null) {
                        // Processed output comes back through sendBuffers on the processing
                        // thread.
                        processor.enqueue(buffer);
                    }
                    else {
                        sendBuffer(buffer);
                    }
                }
            });
            // The period is in frames per channel, matching the block size chosen above.
            recorder.setPositionNotificationPeriod(updatePeriod);

            recorder.startRecording();

            // The first block after startRecording is read here and discarded. It is never
            // delivered and never added to the position.
            byte[] throwAway = new byte[bufferSize];
            recorder.read(throwAway,0,bufferSize);
        }
    }

    /**
     * Runs native volume processing off the recorder callback. Buffers are queued by enqueue and
     * handled in order, and results go to PullerThread.sendBuffers. The thread exits after
     * handling an input of 128 bytes or fewer.
     */
    static class AudioProcessThread extends Thread{

        /**
         * Native handle from CoreAudioProcessor.initRealtimeProcessor.
         */
        private final int processor;
        private final PullerThread puller;
        private final BlockingQueue<ByteBuffer> pending = new LinkedBlockingQueue<>();

        AudioProcessThread(int processor,PullerThread puller){
            this.processor = processor;
            this.puller = puller;
        }

        public void enqueue(ByteBuffer buffer) {
            pending.offer(buffer);
        }

        @Override
        public void run() {
            ByteBuffer last;
            while (true) {
                // poll returns at once, so the loop keeps polling until a buffer arrives.
                last = pending.poll();
                if (last != null) {
                    List<ByteBuffer> buffers = new ArrayList<>();
                    boolean stop = last.remaining()<=128;
                    // The stop flag is computed before this call and passed with the input.
                    // Whatever buffers end up in the list are forwarded.
                    CoreAudioProcessor.a(processor,buffers,last,stop);
                    puller.sendBuffers(buffers);
                    if(stop)
                        return;
                }
            }
        }
    }
}
