/*
 * Renders one video frame through the visual and autocut effect stacks into an offscreen GL
 * surface and returns it as a Bitmap. exportFrame sets up an EGL context and surface, builds a
 * FrameExporter and calls decodeFrameAt, which seeks the decoding player and plays it. The
 * player's frame callback draws decoded frames; an accepted frame is read back, flipped, kept in
 * lastBitmap, and playback is paused. lastFrameTime and lastBitmap are the state shared between
 * decodeFrameAt and that callback, and release must run while the EGL context is still current.
 */
package app.video.export;

import app.media.MediaDurationProvider;
import app.media.Releasable;
import app.editor2.DurationHelper;
import app.effect.EffectRenderer;
import app.effect.MaskFactory;
import app.effect.MaskRenderer;
import app.gl.EglSurface;
import app.gl.EglCore;
import app.gl.EglSurface;
import app.gl.GlUtils;
import app.gl.Viewport;
import app.media2.VideoDrawParams;
import app.render.RenderMode;
import app.effects.media.RecordingType;
import kotlin.ranges.LongRange;
import app.ui2.TimeUtils;
import app.video.TimeBundle;
import app.video.VideoRecordRange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.ParcelUuid;
import android.util.Size;

import com.fenriro.sdk.core.Rotation;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.DecodingPlayer;
import com.fenriro.sdk.ve.media.FrameSource;
import com.fenriro.sdk.ve.media.Player;
import com.fenriro.sdk.ve.media.f_2;
import com.fenriro.sdk.ve.media.VideoDecoderFactory;

import effect.timeline.EffectStacks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FrameExporter implements Releasable {

    /**
     * One frame period at 30 fps: 1,000,000,000 / 30 = 33,333,333 after integer division, used as
     * the tolerance for accepting a frame that lands just before the requested time.
     */
    private static final long FRAME_INTERVAL_NS =
            TimeUnit.SECONDS.toNanos(1) / 30L;

    private final EffectRenderer pipeline;
    private final DecodingPlayer player;

    private final int[] textureIds = new int[3];
    private final MaskRenderer renderSurface;
    private final Size size;

    // Rendered frame and the time it was requested at
    private Bitmap lastBitmap;
    /**
     * Target time written by decodeFrameAt before playback starts and read by the frame callback
     * to decide which frame to capture.
     */
    private long lastFrameTime;

    private FrameExporter(
            Context context,
            MaskFactory maskFactory,
            VideoDecoderFactory playerFactory,
            Uri videoFile,
            EffectStacks effectStacks,
            EglSurface drawTarget,
            Size size,
            VideoDrawParams drawParams
    ) {
        this.size = size;

        GlUtils.checkGlError("Prepare GL in Export Thread");
        final DurationHelper durationHelper = new DurationHelper();
        // The mask session gets the export size and synchronous mode; it is owned here and
        // released in release together with pipeline.
        renderSurface = maskFactory.createSession(size.getWidth(), size.getHeight(), RenderMode.SYNCHRONOUS);
        pipeline = EffectRenderer.create(renderSurface,
                durationHelper,
                effectStacks.getVisualStack(),
                effectStacks.getAutocutStack(),
                size.getWidth(),
                size.getHeight(), true);

        // Only decode parameter changes need handling: old textures are deleted before new names
        // are generated, so repeated format changes do not pile up textures.
        final DecodingPlayer.Listener playerListener = new DecodingPlayer.Listener() {
            @Override
            public void onRangeChanged(LongRange range, int frameRate) {
                // leave it empty
            }

            @Override
            public void onSeekPerformed(long nanos) {
                // leave it empty
            }

            @Override
            public void onDecodeParamsChanged(DecodeParams decodeParams) {
                GLES30.glDeleteTextures(textureIds.length, textureIds, 0);
                GlUtils.genTextures(textureIds);
                com.fenriro.sdk.ve.media.s_2.a(decodeParams, textureIds);
            }

            @Override
            public DecodingPlayer.Listener.FormatDrawParams getFormatDrawParams() {
                return new DecodingPlayer.Listener.FormatDrawParams(drawParams, FrameExporter.this.size);
            }
        };

        final FrameSource.FrameListener videoListener = new FrameSource.FrameListener() {
            @Override
            public void onFrame(DecodeParams decodeParams, int state, ByteBuffer byteBuffer, long pts_ms, int alpha) {
                long videoTime = TimeUtils.millisToMicros(pts_ms);

                // A frame is accepted when it is at or after lastFrameTime, or within
                // FRAME_INTERVAL_NS of it, which also lets through a frame slightly before the
                // target when none lands exactly on it.
                if (videoTime >= lastFrameTime ||
                        Math.abs(videoTime - lastFrameTime) < FRAME_INTERVAL_NS) {

                    float currVideoTime =
                            (float) TimeUtils.nanosToSeconds(videoTime);
                    int currVideoTimeMs = TimeUtils.nanosToMillis(videoTime);

                    Viewport viewport = new Viewport(
                            0,
                            0,
                            FrameExporter.this.size.getWidth(),
                            FrameExporter.this.size.getHeight());

                    // Draws into the default framebuffer of the current surface, cleared first so
                    // nothing from an earlier frame survives into the readback.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    com.fenriro.sdk.ve.media.s_2.b(decodeParams, textureIds, byteBuffer);
                    pipeline.drawBuffer(currVideoTime,
                            decodeParams,
                            textureIds,
                            byteBuffer,
                            new TimeBundle(0, currVideoTimeMs),
                            viewport,
                            0,
                            false);
                    drawTarget.swapBuffers();

                    // Read all pixels into a byte buffer
                    ByteBuffer pixelBuffer = ByteBuffer.wrap(new byte[FrameExporter.this.size.getWidth() * FrameExporter.this.size.getHeight() * 4]);

                    // GL_RGBA with GL_UNSIGNED_BYTE takes four bytes per pixel, matching the
                    // buffer size and the ARGB_8888 bitmap below; 1280 by 720 fills 3,686,400
                    // bytes.
                    GLES20.glReadPixels(0, 0, FrameExporter.this.size.getWidth(), FrameExporter.this.size.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                    Bitmap bmp = Bitmap.createBitmap(FrameExporter.this.size.getWidth(), FrameExporter.this.size.getHeight(), Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(pixelBuffer);
                    // Flip image
                    Matrix mat = new Matrix();
                    // GL rows start at the bottom while Bitmap rows start at the top, so the copy
                    // is mirrored vertically about its centre to come out upright.
                    mat.postScale(1, -1, FrameExporter.this.size.getWidth() / 2, FrameExporter.this.size.getHeight() / 2);
                    lastBitmap = Bitmap.createBitmap(bmp, 0, 0, FrameExporter.this.size.getWidth(), FrameExporter.this.size.getHeight(), mat, true);
                    // Only the flipped copy is kept; the unflipped intermediate is freed at once
                    // rather than left to garbage collection.
                    bmp.recycle();
                    FrameExporter.this.player.pause();
                }
                FrameExporter.this.player.setVolume(state);
            }
        };
        player = playerFactory.createDecoder(context, videoFile, new f_2(videoListener), playerListener);

        // The whole source is registered as one range spanning 0 to its measured duration in
        // milliseconds, with no rotation and gallery type.
        final long videoDurationMs = new MediaDurationProvider().getDurationMs(context, videoFile, null);
        durationHelper.setRanges(Collections.singletonList(new VideoRecordRange(
                new ParcelUuid(UUID.randomUUID()),
                videoDurationMs,
                1.0F,
                videoFile,
                "video/mp4",
                0L,
                videoDurationMs,
                Rotation.ROTATION_0,
                drawParams,
                RecordingType.GALLERY,
                null,
                false,
                Uri.EMPTY,
                1.0F,
                true
        )));
    }

    /**
     * Returns null after printing the stack trace when construction, decoding or release throws.
     * The EGL objects are released in every case, and frameTimeMs is converted to nanoseconds
     * before decodeFrameAt.
     */
    public static Bitmap exportFrame(
            Context context,
            MaskFactory maskFactory,
            VideoDecoderFactory playerFactory,
            Uri videoFile,
            EffectStacks effectStacks,
            long frameTimeMs,
            Size size,
            VideoDrawParams drawParams
    ) {
        // The offscreen surface must be current before the constructor runs, because the
        // constructor and everything after it issue GL calls.
        final EglCore eglCore = new EglCore(null, 2);
        final EglSurface eglSurface = new EglSurface(eglCore, size.getWidth(), size.getHeight());

        eglSurface.makeCurrent();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 0);
        GlUtils.initDefaults();

        Bitmap bitmap;
        try {
            final FrameExporter videoExporterFrame =
                    new FrameExporter(context, maskFactory, playerFactory, videoFile, effectStacks, eglSurface, size, drawParams);
            try {
                bitmap = videoExporterFrame.decodeFrameAt(TimeUtils.millisToNanos(frameTimeMs));
            } finally {
                // This inner finally frees the exporter's GL objects before the outer finally
                // detaches the context, since deleting textures needs a current context.
                videoExporterFrame.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            eglCore.makeNothingCurrent();
            eglSurface.release();
            eglCore.release();
        }
        return bitmap;
    }

    /**
     * Sets the target before seeking so the callback compares against it, and play must end in
     * FINISHED or an IOException is thrown. The result is whatever the callback last stored, which
     * stays null if no frame was accepted.
     */
    private Bitmap decodeFrameAt(long frameTime) throws IOException {
        lastFrameTime = frameTime;

        player.seekTo(TimeUtils.microsToMillis(frameTime));
        if (player.play() != Player.PlaybackState.FINISHED) {
            throw new IOException();
        }
        player.clear();
        return lastBitmap;
    }

    @Override
    public void release() {
        // Textures are GL objects, so this must run with the export context current, as
        // exportFrame arranges.
        renderSurface.release();
        pipeline.release();
        GLES30.glDeleteTextures(textureIds.length, textureIds, 0);
    }
}
