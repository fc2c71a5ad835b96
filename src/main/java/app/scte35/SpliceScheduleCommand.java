/*
 * Turns a splice schedule command's section bytes into a read-only list of events and writes those
 * events into a Parcel. parse consumes the fields in wire order and fills one Event per entry,
 * while cancelled events keep their defaults. writeToParcel writes every field of each event
 * whatever its flags, with booleans as single bytes and component data as tag/time pairs, so a
 * reader must take them in exactly this order.
 */
package app.scte35;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Represents a splice schedule command.
 */
public final class SpliceScheduleCommand extends SpliceCommand {

    /**
     * The scheduled splice events.
     */
    public final List<Event> events;

    /**
     * Reads splice_count, then each event: its id and cancel flag and, unless cancelled, its flags,
     * UTC splice times (one for the program or one per component), break duration and avail ids.
     */
    /* package */ static SpliceScheduleCommand parse(ParsableByteArray sectionData) {
        // splice_count is one unsigned byte, so there are at most 255 events, and zero yields an
        // empty list.
        int spliceCount = sectionData.readUnsignedByte();
        List<Event> events = new ArrayList<>(spliceCount);
        for (int i = 0; i < spliceCount; i++) {
            Event event = new Event();
            event.spliceEventId = sectionData.readUnsignedInt();
            // Only the top bit is read; the other seven bits of this byte are skipped.
            event.spliceEventCancelIndicator = (sectionData.readUnsignedByte() & 0x80) != 0;
            if (!event.spliceEventCancelIndicator) {
                int flags = sectionData.readUnsignedByte();
                event.outOfNetworkIndicator = (flags & 0x80) != 0;
                event.programSpliceFlag = (flags & 0x40) != 0;
                boolean durationFlag = (flags & 0x20) != 0;
                // With the program flag set there is one splice time for the whole program.
                // Otherwise one time per component is stored beside its tag, and utcSpliceTime
                // stays TIME_UNSET.
                if (event.programSpliceFlag) {
                    event.utcSpliceTime = sectionData.readUnsignedInt();
                } else {
                    int componentCount = sectionData.readUnsignedByte();
                    for (int j = 0; j < componentCount; j++) {
                        event.componentTags.add(sectionData.readUnsignedByte());
                        event.componentUtcSpliceTimes.add(sectionData.readUnsignedInt());
                    }
                }
                if (durationFlag) {
                    // break_duration is an auto_return bit, six reserved bits and a 33-bit count
                    // of 90 kHz ticks; the low bit of this byte is bit 32.
                    long firstByte = sectionData.readUnsignedByte();
                    event.autoReturn = (firstByte & 0x80) != 0;
                    // Ticks become microseconds as ticks*1000/90; for example, 2,700,000 ticks (30
                    // s) give 30,000,000. Multiplying first keeps the precision, and 2^33*1000
                    // still fits in a long.
                    event.breakDurationUs = (((firstByte & 0x01) << 32) | sectionData.readUnsignedInt()) * 1000 / 90;
                }
                // These three fields follow whether or not a duration was present, but only for
                // events that are not cancelled.
                event.uniqueProgramId = sectionData.readUnsignedShort();
                event.availNum = sectionData.readUnsignedByte();
                event.availsExpected = sectionData.readUnsignedByte();
            }
            events.add(event);
        }
        return new SpliceScheduleCommand(events);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many event records follow.
        dest.writeInt(events.size());
        for (Event event : events) {
            dest.writeLong(event.spliceEventId);
            // The full record is written even for cancelled events, whose remaining fields hold
            // their defaults.
            dest.writeByte((byte) (event.spliceEventCancelIndicator ? 1 : 0));
            dest.writeByte((byte) (event.outOfNetworkIndicator ? 1 : 0));
            dest.writeByte((byte) (event.programSpliceFlag ? 1 : 0));
            dest.writeLong(event.utcSpliceTime);
            // parse adds to both component lists together, so they have the same length and index
            // j pairs a tag with its time.
            dest.writeInt(event.componentTags.size());
            for (int j = 0; j < event.componentTags.size(); j++) {
                dest.writeInt(event.componentTags.get(j));
                dest.writeLong(event.componentUtcSpliceTimes.get(j));
            }
            dest.writeByte((byte) (event.autoReturn ? 1 : 0));
            dest.writeLong(event.breakDurationUs);
            dest.writeInt(event.uniqueProgramId);
            dest.writeInt(event.availNum);
            dest.writeInt(event.availsExpected);
        }
    }

    private SpliceScheduleCommand(List<Event> events) {
        // Only the list is read-only; each Event's fields can still be changed.
        this.events = Collections.unmodifiableList(events);
    }

    /**
     * One scheduled splice event; utcSpliceTime and breakDurationUs stay {@link C#TIME_UNSET} when
     * absent.
     */
    public static final class Event {
        public long spliceEventId;
        public boolean spliceEventCancelIndicator;
        public boolean outOfNetworkIndicator;
        public boolean programSpliceFlag;
        public long utcSpliceTime = C.TIME_UNSET;
        public final List<Integer> componentTags = new ArrayList<>();
        public final List<Long> componentUtcSpliceTimes = new ArrayList<>();
        public boolean autoReturn;
        public long breakDurationUs = C.TIME_UNSET;
        public int uniqueProgramId;
        public int availNum;
        public int availsExpected;
    }

}
