/*
 * Base for export tasks that turn a timeline position into one encoded video frame. A subclass
 * drives runExport and calls processFrame for each frame. processFrame maps the time through
 * per-millisecond time and speed tables, makes the encoder surface current, lets the subclass
 * draw, and then has the encoder stamp and submit the frame. The constructor registers the task as
 * the encoder's error listener, so encoder failures come back through onError.
 */
package app.export;

import android.util.Size;

import app.editor2.BufferUtils;
import app.effect.EffectRenderer;
import app.errors.EncoderException;
import app.errors.ExportException;
import app.export3.ExportParams;
import app.gl.Viewport;
import app.ui2.TimeUtils;
import app.video.TimeBundle;
import app.video.export.ErrorListener;

abstract class BaseExportTask implements ErrorListener {
    private final long startTimeUs;
    private final int trackIndex;
    private final EffectRenderer renderer;
    /**
     * Indexed by millisecond of export time, like frameTimesUs; only frameTimesUs' length is
     * checked, so this array must be at least as long.
     */
    private final float[] speeds;
    /**
     * Source timestamps in microseconds, one per millisecond of export time; its length bounds how
     * many frames processFrame accepts.
     */
    private final long[] frameTimesUs;
    private final VideoEncoderWrapper encoder;
    protected final ExportParams source;
    protected final Viewport viewport;
    protected int frameCount;

    BaseExportTask(
            ExportParams source,
            int trackIndex,
            long startTimeUs,
            EffectRenderer renderer,
            VideoEncoderWrapper encoder,
            long[] frameTimesUs,
            float[] speeds
    ) {
        this.source = source;
        this.trackIndex = trackIndex;
        this.startTimeUs = startTimeUs;
        this.renderer = renderer;
        this.encoder = encoder;
        this.frameTimesUs = frameTimesUs;
        this.speeds = speeds;

        Size size = source.getSize();
        // The viewport always covers the full output size from the export parameters.
        this.viewport = new Viewport(0, 0, size.getWidth(), size.getHeight());
        this.encoder.setListener(this);
    }

    protected void processFrame(long timeNanos) {
        int timeMs = TimeUtils.nanosToMillis(timeNanos);
        // Times past the end of the table are skipped: nothing is drawn, written or counted.
        if (timeMs >= frameTimesUs.length) {
            return;
        }

        // Keeps the sub-millisecond remainder. For example, 2_500_000 ns gives index 2 and
        // restNanos 500_000, which computeSpeedOffset scales by that millisecond's speed.
        int restNanos = (int) (timeNanos % TimeUtils.millisToNanos(1));
        float speed = speeds[timeMs];
        long timeUs = frameTimesUs[timeMs] + BufferUtils.computeSpeedOffset(restNanos, speed);

        timeUs += startTimeUs;
        TimeBundle timeBundle = new TimeBundle(trackIndex, timeMs);
        float timeSec = (float) TimeUtils.nanosToSeconds(timeUs);

        // Makes the encoder's input surface current before drawing, so the frame is rendered into
        // it; writeFrame then stamps and swaps that same surface.
        encoder.flush();
        drawFrame(renderer, timeSec, timeBundle, viewport);

        encoder.writeFrame(timeUs);

        // Counts only frames that were handed to the encoder.
        frameCount++;
    }

    protected abstract void drawFrame(EffectRenderer renderer, float timeSec, TimeBundle timeBundle, Viewport viewport);

    protected abstract void runExport(FrameCallback callback) throws ExportException, EncoderException, InterruptedException;

    protected abstract void onStop();

    interface FrameCallback {
        void onFrame(int ms);
    }
}
