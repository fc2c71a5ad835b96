package app.scte35;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Represents a splice insert command.
 */
public final class SpliceInsertCommand extends SpliceCommand {

    /**
     * Must read fields in exactly the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<SpliceInsertCommand> CREATOR = new Parcelable.Creator<SpliceInsertCommand>() {

        @Override
        public SpliceInsertCommand createFromParcel(Parcel in) {
            return new SpliceInsertCommand(in);
        }

        @Override
        public SpliceInsertCommand[] newArray(int size) {
            return new SpliceInsertCommand[size];
        }

    };

    /**
     * The splice event identifier.
     */
    public final long spliceEventId;

    /**
     * Indicates whether the splice event was cancelled.
     */
    public final boolean programSplicePts;

    /**
     * Indicates whether the splice is out of the network.
     */
    public final boolean breakDurationPts;

    /**
     * Indicates whether the splice mode is program splice (as opposed to component splice).
     */
    public final boolean programSplice;

    /**
     * Indicates whether the splice out is immediate (as opposed to at a specified time).
     */
    public final boolean spliceImmediate;

    /**
     * The splice time specified as a program presentation timestamp.
     */
    public final long programPts;

    /**
     * The program splice time with the timestamp adjuster applied.
     */
    public final long adjustedProgramPts;

    /**
     * Contains one entry for each component of the program being spliced from this stream.
     */
    public final List<ComponentSplice> components;

    /**
     * Indicates whether this is a return to the network, or just a singular out of a series of
     * splices.
     */
    public final boolean autoReturn;

    /**
     * The duration of the break, in microseconds.
     */
    public final long breakDuration;

    /**
     * An identifier for the splice insertion.
     */
    public final int uniqueProgramId;

    /**
     * An identifier to be used by downstream devices to identify this splice.
     */
    public final int availNum;

    /**
     * The number of avails expected.
     */
    public final int availsExpected;

    /**
     * @param sectionData Holds data of the section after the splice_command_type field.
     * @param ptsAdjustment A timestamp adjustment
     * @return A {@link SpliceInsertCommand} instance parsed from the {@code sectionData}.
     */
    /* package */ static SpliceInsertCommand parse(ParsableByteArray sectionData, long ptsAdjustment, TimestampAdjuster timestampAdjuster) {
        long spliceEventId = sectionData.readUnsignedInt();

        // The cancel flag is the top bit of the byte after the event id. The other bits of that
        // byte are ignored.
        boolean spliceEventCancelIndicator = (sectionData.readUnsignedByte() & 0x80) != 0;
        boolean outOfNetworkIndicator;
        boolean programSpliceFlag;
        boolean spliceImmediateFlag;
        // Equals Long.MIN_VALUE + 1 and stays in place whenever no time is read. breakDuration
        // uses the same value when no duration is present.
        long programPts = -9223372036854775807L;
        boolean durationFlag;
        boolean autoReturn;
        long breakDuration = -9223372036854775807L;
        int uniqueProgramId = 0;
        int availNum = 0;
        int availsExpected = 0;

        List<ComponentSplice> components = Collections.emptyList();
        // A cancelled event carries no further fields. All flags stay false and the ids and counts
        // stay 0.
        if (!spliceEventCancelIndicator) {
            int headerByte = sectionData.readUnsignedByte();
            outOfNetworkIndicator = (headerByte & 0x80) != 0;
            programSpliceFlag = (headerByte & 0x40) != 0;
            durationFlag = (headerByte & 0x20) != 0;
            spliceImmediateFlag = (headerByte & 0x10) != 0;
            // A program-level time is present only for a non-immediate program splice.
            if (programSpliceFlag && !spliceImmediateFlag) {
                programPts = TimeSignalCommand.parsePts(sectionData, ptsAdjustment);
            }
            if (!programSpliceFlag) {
                // Component splices appear only when this is not a program splice. Each has a tag,
                // followed by a time unless the splice is immediate.
                int componentSpliceCount = sectionData.readUnsignedByte();
                components = new ArrayList<>(componentSpliceCount);
                for (int i = 0; i < componentSpliceCount; i++) {
                    int componentTag = sectionData.readUnsignedByte();
                    long componentPts = -9223372036854775807L;
                    if (!spliceImmediateFlag) {
                        componentPts = TimeSignalCommand.parsePts(sectionData, ptsAdjustment);
                    }
                    components.add(
                            new ComponentSplice(componentTag, componentPts, timestampAdjuster.adjustTsTimestamp(componentPts)));
                }
            }
            if (durationFlag) {
                long firstByte = sectionData.readUnsignedByte();
                autoReturn = (firstByte & 0x80) != 0;
                // break_duration is 33 bits: the low bit of the first byte becomes bit 32, ahead
                // of the next 32 bits. Multiplying by 1000 before dividing by 90 converts 90 kHz
                // ticks to microseconds without losing precision. Example: 90000 ticks become
                // 1000000. Even 2^33 * 1000 fits in a long.
                breakDuration =
                        (((firstByte & 0x01) << 32) | sectionData.readUnsignedInt()) * 1000 / 90;
            } else {
                autoReturn = false;
            }
            // These three fields are read for every non-cancelled event, whether or not a duration
            // was present.
            uniqueProgramId = sectionData.readUnsignedShort();
            availNum = sectionData.readUnsignedByte();
            availsExpected = sectionData.readUnsignedByte();
        } else {
            programSpliceFlag = false;
            outOfNetworkIndicator = false;
            durationFlag = false;
            spliceImmediateFlag = false;
            autoReturn = false;
        }

        // adjustedProgramPts is computed even when programPts stays unset.
        return new SpliceInsertCommand(
                spliceEventId,
                spliceEventCancelIndicator,
                outOfNetworkIndicator,
                programSpliceFlag,
                spliceImmediateFlag,
                programPts,
                timestampAdjuster.adjustTsTimestamp(programPts),
                components,
                autoReturn,
                breakDuration,
                uniqueProgramId,
                availNum,
                availsExpected);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(spliceEventId);
        // Booleans go out as one byte each and are read back as == 1.
        dest.writeByte((byte) (programSplicePts ? 1 : 0));
        dest.writeByte((byte) (breakDurationPts ? 1 : 0));
        dest.writeByte((byte) (programSplice ? 1 : 0));
        dest.writeByte((byte) (spliceImmediate ? 1 : 0));
        dest.writeLong(programPts);
        dest.writeLong(adjustedProgramPts);
        int componentsSize = components.size();
        dest.writeInt(componentsSize);
        for (int i = 0; i < componentsSize; i++) {
            components.get(i).writeToParcel(dest);
        }
        dest.writeByte((byte) (autoReturn ? 1 : 0));
        dest.writeLong(breakDuration);
        dest.writeInt(uniqueProgramId);
        dest.writeInt(availNum);
        dest.writeInt(availsExpected);
    }

    private SpliceInsertCommand(
            long spliceEventId,
            boolean spliceEventCancelIndicator,
            boolean outOfNetworkIndicator,
            boolean programSplice,
            boolean spliceImmediate,
            long programPts,
            long programPtsPassthroughAdjustment,
            List<ComponentSplice> components,
            boolean autoReturn,
            long breakDuration,
            int uniqueProgramId,
            int availNum,
            int availsExpected) {
        this.spliceEventId = spliceEventId;
        // The second and third arguments are stored in programSplicePts and breakDurationPts.
        this.programSplicePts = spliceEventCancelIndicator;
        this.breakDurationPts = outOfNetworkIndicator;
        this.programSplice = programSplice;
        this.spliceImmediate = spliceImmediate;
        this.programPts = programPts;
        this.adjustedProgramPts = programPtsPassthroughAdjustment;
        // Both constructors wrap the list, so components cannot be modified through this object.
        this.components = Collections.unmodifiableList(components);
        this.autoReturn = autoReturn;
        this.breakDuration = breakDuration;
        this.uniqueProgramId = uniqueProgramId;
        this.availNum = availNum;
        this.availsExpected = availsExpected;
    }

    private SpliceInsertCommand(Parcel in) {
        spliceEventId = in.readLong();
        programSplicePts = in.readByte() == 1;
        breakDurationPts = in.readByte() == 1;
        programSplice = in.readByte() == 1;
        spliceImmediate = in.readByte() == 1;
        programPts = in.readLong();
        adjustedProgramPts = in.readLong();
        // The component count comes from the parcel and sets the list capacity.
        int componentsSize = in.readInt();
        List<ComponentSplice> components = new ArrayList<>(componentsSize);
        for (int i = 0; i < componentsSize; i++) {
            components.add(ComponentSplice.fromParcel(in));
        }
        this.components = Collections.unmodifiableList(components);
        autoReturn = in.readByte() == 1;
        breakDuration = in.readLong();
        uniqueProgramId = in.readInt();
        availNum = in.readInt();
        availsExpected = in.readInt();
    }

    /**
     * Holds splice times for a program component.
     */
    public static final class ComponentSplice {

        /**
         * The component tag.
         */
        public final int componentTag;

        /**
         * The splice time specified as a presentation timestamp.
         */
        public final long pts;

        /**
         * The component splice time with the timestamp adjuster applied.
         */
        public final long adjustedPts;

        /**
         * @param parcel The {@link Parcel} to read from.
         * @return The new instance.
         */
        public static ComponentSplice fromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so reads match the int, long, long order
            // written by writeToParcel.
            return new ComponentSplice(parcel.readInt(), parcel.readLong(), parcel.readLong());
        }

        public void writeToParcel(Parcel dest) {
            dest.writeInt(componentTag);
            dest.writeLong(pts);
            dest.writeLong(adjustedPts);
        }

        private ComponentSplice(int componentTag, long pts, long adjustedPts) {
            this.componentTag = componentTag;
            this.pts = pts;
            this.adjustedPts = adjustedPts;
        }
    }

}
