package app.scte35;

import android.os.Parcel;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Represents a time signal command.
 */
public final class TimeSignalCommand extends SpliceCommand {

    /**
     * The splice time as a 90 kHz presentation timestamp, or {@link C#TIME_UNSET}.
     */
    public final long ptsTime;

    /**
     * The splice time with the timestamp adjuster applied.
     */
    public final long playbackPositionUs;

    /* package */ static TimeSignalCommand parse(ParsableByteArray sectionData, long ptsAdjustment, TimestampAdjuster timestampAdjuster) {
        long ptsTime = parsePts(sectionData, ptsAdjustment);
        return new TimeSignalCommand(ptsTime, timestampAdjuster.adjustTsTimestamp(ptsTime));
    }

    /**
     * Reads a splice_time(): a time_specified_flag bit, then either 7 reserved bits or 6 reserved
     * bits and a 33-bit pts_time, to which ptsAdjustment is added modulo 2^33.
     */
    /* package */ static long parsePts(ParsableByteArray sectionData, long ptsAdjustment) {
        long firstByte = sectionData.readUnsignedByte();
        if ((firstByte & 0x80) == 0) {
            return C.TIME_UNSET;
        }
        long ptsTime = ((firstByte & 0x01) << 32) | sectionData.readUnsignedInt();
        return (ptsTime + ptsAdjustment) & 0x1FFFFFFFFL;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ptsTime);
        dest.writeLong(playbackPositionUs);
    }

    private TimeSignalCommand(long ptsTime, long playbackPositionUs) {
        this.ptsTime = ptsTime;
        this.playbackPositionUs = playbackPositionUs;
    }

}
