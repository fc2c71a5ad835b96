package app.media.encoding;

import android.os.ParcelUuid;

import app.media.TimedBuffer;

/**
 * Accepts audio frames for a specific target UUID.
 */
public interface AudioFrameSink {
    /**
     * The UUID tells the receiver which source track the frame belongs to.
     */
    void deliver(ParcelUuid destinationUuid,TimedBuffer frame);
}
