/*
 * Copies the part of one source between startTime and endTime, in microseconds, into a shared
 * encoder: video frames are drawn to the encoder's input surface and matching audio is delivered
 * in chunks. trim prepares the audio buffer, creates a decoding player, seeks and plays. The frame
 * callback then drops frames before the start, writes audio up to each kept frame before drawing
 * it, and pauses once a frame passes the end. firstFrameTime and lastFrameTime, filled by the
 * callback, feed getTrimmedDurationNs, which the caller adds to the next range's offset; it is
 * null when nothing was kept or decoding failed.
 */
package app.video.export;

import app.effects.media.Rational;
import app.editor2.BufferUtils;
import app.gl.EncoderInput;
import app.gl.GlUtils;
import app.gl.Viewport;
import app.media.RecordingParams;
import app.media.SimpleAudioSamplesHolder;
import app.media.encoding.AudioFrameSink;
import app.media.encoding.EncoderConfig;
import app.media.encoding.MediaEncoder2;
import app.media.encoding.TrackInput;
import app.media2.VideoDrawParams;
import kotlin.ranges.LongRange;
import app.ui2.TimeUtils;
import rendering.FrameRenderer;
import timing.MuxerWriter;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES30;
import android.util.Log;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.DecodingPlayer;
import com.fenriro.sdk.ve.media.FrameSource;
import com.fenriro.sdk.ve.media.Player;
import com.fenriro.sdk.ve.media.f_2;
import com.fenriro.sdk.ve.media.VideoDecoderFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class VideoTrimmer {
    private final VideoDecoderFactory playerFactory;
    /**
     * Output time in microseconds at which this range begins, added to every video and audio
     * timestamp written here.
     */
    private final long baseTimeUs;
    private final long startTime;
    private final long endTime;
    private final Context context;
    private final Uri sourceUri;
    private final FrameRenderer frameRenderer;
    private final MuxerWriter muxer;
    /**
     * First track of the encoder config, or null when audio is disabled; only its track id is
     * used, when audio is delivered.
     */
    private final TrackInput videoTrack;
    private final Viewport viewport;
    private final VideoDrawParams metadata;
    private final AudioFrameSink audioWriter;
    private final DecodingPlayer.Listener playerListener;
    private final FrameSource.FrameListener videoListener;
    private final int[] textureIds = new int[3];
    private long lastFrameTime;
    /**
     * Updated from the player's range callback; it defaults to 30 and divides one second in
     * getTrimmedDurationNs.
     */
    private long frameRate = 30L;
    /**
     * Time of the first kept frame in microseconds; it stays null until a frame at or after
     * startTime arrives and is reset to null when trim fails.
     */
    private Long firstFrameTime;
    private ByteBuffer audioBuffer;
    private DecodingPlayer player;
    /**
     * Set by the frame callback when signalEndOfStream throws IllegalStateException, and checked
     * by trim after playback.
     */
    private volatile boolean decodeError = false;

    public VideoTrimmer(
            Context context,
            VideoDecoderFactory playerFactory,
            long baseTimeUs,
            long startTime,
            long endTime,
            EncoderConfig encoderConfig,
            Uri sourceUri,
            MediaEncoder2 encoder,
            EncoderInput encoderInput,
            MuxerWriter muxer,
            FrameRenderer renderer,
            Size size,
            Rotation rotation,
            VideoDrawParams metadata
    ) {
        this.playerFactory = playerFactory;
        this.baseTimeUs = baseTimeUs;
        this.startTime = startTime;
        this.endTime = endTime;
        this.context = context;
        this.sourceUri = sourceUri;
        this.frameRenderer = renderer;
        this.muxer = muxer;
        this.videoTrack = encoderConfig.isAudioDisabled()
                ? null
                : (TrackInput) encoderConfig.getTracks().get(0);
        this.viewport = new Viewport(0, 0, size.getWidth(), size.getHeight());
        this.metadata = metadata;
        this.audioWriter = encoderConfig.isAudioDisabled()
                ? null
                : encoder.getAudioSource();

        playerListener = new DecodingPlayer.Listener() {
            @Override
            public void onRangeChanged(LongRange range, int frameRate) {
                VideoTrimmer.this.frameRate = frameRate;
            }

            @Override
            public void onSeekPerformed(long nanos) {
                // leave it empty
            }

            @Override
            public void onDecodeParamsChanged(DecodeParams decodeParams) {
                decodeParams.a(rotation.getAngle());
                GLES30.glDeleteTextures(textureIds.length, textureIds, 0);
                GlUtils.genTextures(textureIds);
                com.fenriro.sdk.ve.media.s_2.a(decodeParams, textureIds);
            }

            @Override
            public DecodingPlayer.Listener.FormatDrawParams getFormatDrawParams() {
                return new DecodingPlayer.Listener.FormatDrawParams(metadata, new Size(viewport.getWidth(), viewport.getHeight()));
            }
        };

        videoListener = new FrameSource.FrameListener() {
            // Bytes of audioBuffer already delivered for this range, so each write sends only the
            // new part.
            private int writtenBytes;

            @Override
            public void onFrame(DecodeParams decodeParams, int state, ByteBuffer byteBuffer, long pts_ms, int alpha) {
                long videoTime = TimeUtils.millisToMicros(pts_ms);
                // The first frame at or after startTime fixes the origin, and all later timestamps
                // are measured from it.
                if (videoTime >= startTime && firstFrameTime == null) {
                    firstFrameTime = videoTime;
                }

                // Frames before the start are dropped after player.setVolume(state).
                if (firstFrameTime == null) {
                    player.setVolume(state);
                    return;
                }

                // Past the end, audio is written up to endTime and playback paused; the frame
                // itself is not drawn.
                if (videoTime > endTime) {
                    writeAudioUpTo(endTime, false);
                    player.pause();
                    player.setVolume(state);
                    return;
                }

                com.fenriro.sdk.ve.media.s_2.b(decodeParams, textureIds, byteBuffer);
                player.setVolume(state);

                muxer.beginFrame();
                muxer.syncFrame();
                if (encoderConfig.isAudioDisabled()) {
                    muxer.skipAudio();
                } else {
                    writeAudioUpTo(videoTime, true);
                }
                // Records the last drawn frame for the duration computation.
                lastFrameTime = videoTime;

                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
                viewport.apply();
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
                frameRenderer.draw(decodeParams, textureIds);

                // Example: baseTimeUs 2,000,000, first frame 5,000,000 and this frame 5,033,333
                // give a presentation time of 2,033,333.
                encoderInput.setPresentationTime(videoTime - firstFrameTime + baseTimeUs);
                encoderInput.swapBuffers();
                try {
                    encoder.signalEndOfStream();
                } catch (IllegalStateException e) {
                    decodeError = true;
                    player.pause();
                }
            }

            private void writeAudioUpTo(long upTo, boolean toExactlyEnd) {
                // The sizing unit is 2048 times the channel count while following video frames,
                // and one sample frame (bytes per sample times channels) for the final write up to
                // endTime.
                int bytesPerSample = toExactlyEnd
                        ? RecordingParams.getChannelCount() * 2048
                        : RecordingParams.getBytesPerSample() * RecordingParams.getChannelCount();
                try {
                    // Target offset for the time elapsed since the first frame, sized with that
                    // unit; only the growth since the last write is sent, and with no growth the
                    // muxer is told to skip audio for this frame.
                    int newWrittenBytes = BufferUtils.alignedSize(upTo - firstFrameTime, bytesPerSample);
                    int writeSize = newWrittenBytes - writtenBytes;
                    if (writeSize > 0) {
                        writeAudio(audioBuffer, writtenBytes, writeSize);
                        writtenBytes = newWrittenBytes;
                    } else {
                        muxer.skipAudio();
                    }
                } catch (Exception e) {
                    // On any error a zero-filled buffer of one sample per channel is delivered at
                    // the current output time instead.
                    Log.e("VideoTrimWork", " Audio Error = " + e.getMessage());
                    writeAudioChunk(ByteBuffer.allocate(RecordingParams.getChannelCount() * RecordingParams.getBytesPerSample()), TimeUnit.MICROSECONDS.toNanos(upTo - firstFrameTime + baseTimeUs));
                }
            }
        };
    }

    /**
     * Moves source's position to start as a side effect. The slice limit is min(size,
     * bytes remaining from start).
     */
    public static ByteBuffer sliceBuffer(ByteBuffer source, int start, int size) {
        ((Buffer) source).position(start);
        ByteBuffer slice = source.slice();
        ((Buffer) slice).limit(Math.min(size, slice.capacity()));
        return slice;
    }

    private void writeAudio(ByteBuffer buffer, int offset, int writeSize) {
        if (buffer == null) {
            muxer.skipAudio();
            return;
        }

        // Large writes are split into 20480-byte chunks, each stamped from its own offset: 50,000
        // bytes at offset 0 go out as 20480 at 0, 20480 at 20480 and 9040 at 40960.
        while (writeSize > 20480) {
            long chunkTime = TimeUnit.MICROSECONDS.toNanos(baseTimeUs) + RecordingParams.audioFrameDurationNanos(offset);
            ByteBuffer slice = sliceBuffer(buffer, offset, 20480);
            writeSize -= 20480;
            offset += 20480;
            writeAudioChunk(slice, chunkTime);
        }

        long chunkTime = TimeUnit.MICROSECONDS.toNanos(baseTimeUs) + RecordingParams.audioFrameDurationNanos(offset);
        ByteBuffer slice = sliceBuffer(buffer, offset, writeSize);
        writeAudioChunk(slice, chunkTime);
    }

    private void writeAudioChunk(ByteBuffer buffer, long timeNs) {
        // Chunks are dropped when audio is disabled; the time is passed as a fraction over
        // secondsToNanos(1.0), that is 1,000,000,000.
        if (audioWriter != null && videoTrack != null) {
            Rational rational = new Rational(
                    timeNs,
                    TimeUtils.secondsToNanos(1.0));
            audioWriter.deliver(
                    videoTrack.getTrackId(),
                    new SimpleAudioSamplesHolder(rational, buffer));
        }
    }

    public Long getTrimmedDurationNs() {
        if (firstFrameTime == null) {
            return null;
        } else {
            // Example: first 0, last 1,000,000 us at 30 fps gives 1,000,000 + 33,333 = 1,033,333.
            return lastFrameTime - firstFrameTime
                    + TimeUnit.SECONDS.toMicros(1) / frameRate;
        }
    }

    /**
     * Audio for startTime to endTime is requested only when the track is enabled. Any failure is
     * printed, and then, as when audio is disabled, a silent buffer covering the range's length is
     * used.
     */
    public void trim() {
        try {
            if (videoTrack != null) {
                audioBuffer = com.fenriro.sdk.ve.media.b_2.g(context, sourceUri,
                        com.fenriro.sdk.ve.media.b_2.b_3.NORMALIZED,
                        new Rational(startTime, TimeUtils.secondsToMicros(1.0)),
                        new Rational(endTime, TimeUtils.secondsToMicros(1.0))
                ).a();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioBuffer == null) {
            audioBuffer = BufferUtils.createSilence(endTime - startTime);
        }

        player = playerFactory.createDecoder(context, sourceUri, new f_2(videoListener), playerListener);

        // Seeks to the start in milliseconds; frames decoded before startTime are still dropped in
        // the callback.
        player.seekTo(TimeUtils.microsToMillis(startTime));
        Player.PlaybackState state = player.play();
        player.clear();

        // A playback that did not finish, or a failed end-of-stream signal, clears firstFrameTime,
        // so getTrimmedDurationNs returns null and the caller aborts.
        if (state != Player.PlaybackState.FINISHED || decodeError) {
            Log.e("VideoTrimWork", "Cannot create video. Reason: cannot decode video");
            firstFrameTime = null;
        }
        // Textures are deleted here whatever the outcome, so the trimmer leaves none behind.
        GLES30.glDeleteTextures(textureIds.length, textureIds, 0);
        GlUtils.checkGlError("Clear YUV Textures");

    }
}
