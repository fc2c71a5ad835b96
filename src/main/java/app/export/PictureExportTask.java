/*
 * Exports a still picture as video. The picture is loaded once into an external texture, then
 * redrawn through the effect renderer at a fixed frame rate for the given duration. runExport
 * steps through frame times, reports each one to the callback and passes it to the base class's
 * processFrame, which calls drawFrame here. The texture is deleted when the loop ends, and encoder
 * errors are only logged.
 */
package app.export;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import app.effect.EffectRenderer;
import app.export3.ExportParams;
import app.gl.GlUtils;
import app.gl.Viewport;
import app.media.RecordingParams;
import slideshow.SlideLoader;
import slideshow.ViewportScaler;
import app.ui2.TimeUtils;
import app.video.TimeBundle;

class PictureExportTask extends BaseExportTask {
    private static final String TAG = "ExportTask";

    private final int textureId;
    /**
     * Stays the identity and is passed as both transform matrices, so the renderer applies no
     * extra transform to the picture.
     */
    private final float[] transformMatrix = new float[16];
    final long durationNanos;

    PictureExportTask(
            ExportParams source,
            int trackIndex,
            long startTimeUs,
            long durationNanos,
            EffectRenderer renderer,
            VideoEncoderWrapper encoder,
            long[] frameTimesUs,
            float[] speeds,
            SlideLoader slideLoader,
            ViewportScaler viewportScaler
    ) {
        super(source, trackIndex, startTimeUs, renderer, encoder, frameTimesUs, speeds);

        Matrix.setIdentityM(transformMatrix, 0);

        this.durationNanos = durationNanos;

        // The texture is created here and deleted at the end of runExport, so one task instance
        // supports a single export run.
        textureId = GlUtils.createExternalTexture();
        slideLoader.measureSlide(textureId, viewportScaler);
    }

    private void logStats(long startTimeNanos, long endTimeNanos, long imageFrameCount) {
        long videoTimeNanos = endTimeNanos - startTimeNanos;
        String formatted = TimeUtils.formatDuration(videoTimeNanos);

        // With zero frames the average is reported as 0 rather than dividing by zero.
        long averageProcessTimeNanos = imageFrameCount > 0
                ? videoTimeNanos / imageFrameCount
                : 0;

        Log.d(TAG, "Video processing stats: "
                + "num frames = " + imageFrameCount
                + ", AVG speed = " + averageProcessTimeNanos + " ms. Time = " + formatted + " ms");
    }

    @Override
    public void onError(Throwable error) {
        // Only logs; the frame loop in runExport keeps running after an encoder error.
        Log.w(TAG, "Failed to encode picture video frame", error);
    }

    @Override
    protected void runExport(FrameCallback callback) {
        long pictureStart = SystemClock.elapsedRealtimeNanos();

        long fps = RecordingParams.getDefaultFrameRate();
        // At 30 fps this is 33_333_333 ns per frame; a 2 s duration gives 60 frames, and integer
        // division drops any partial trailing frame.
        long frameDurationNanos = TimeUnit.SECONDS.toNanos(1) / fps;
        long numFrames = durationNanos / frameDurationNanos;
        try {
            for (int i = 0; i < numFrames; i++) {
                long timeNanos = i * frameDurationNanos;

                int timeMs = TimeUtils.nanosToMillis(timeNanos);
                // The callback hears about each frame before the frame is rendered and encoded.
                callback.onFrame(timeMs);

                processFrame(timeNanos);
            }

            long pictureEnd = SystemClock.elapsedRealtimeNanos();
            logStats(pictureStart, pictureEnd, numFrames);
        } finally {
            // Runs only after the loop ends or throws, so the texture stays alive for every frame.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    @Override
    protected void drawFrame(EffectRenderer renderer, float timeSec, TimeBundle timeBundle, Viewport viewport) {
        renderer.renderFrame(
                timeSec,
                textureId,
                timeBundle,
                viewport,
                transformMatrix,
                transformMatrix,
                0,
                false
        );
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "PictureExportWork stop()");
    }
}
