package timing;

/**
 * Told of an encoder's progress: its output format is known, a frame was queued, output was
 * drained.
 */
public interface EncoderCallback {
    void onFormatChanged();

    void onFrameQueued();

    void onDrained();
}
