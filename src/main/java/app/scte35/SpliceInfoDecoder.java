/*
 * Turns one SCTE-35 splice_info_section into a Metadata holding a single parsed splice command, or
 * into an empty Metadata for command types it does not handle. A bit reader walks the header for
 * the 33-bit pts_adjustment, the command length and the command type. A byte reader over the same
 * bytes skips that header and is handed to the matching command parser. The timestamp adjuster
 * persists across decode calls and is passed to the insert and time-signal parsers.
 */
package app.scte35;

import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.Metadata;
import java.nio.ByteBuffer;

import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;

import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

/**
 * Decodes splice info sections and produces splice commands.
 */
public final class SpliceInfoDecoder extends SimpleMetadataDecoder {

    /**
     * Both readers are reset over the same array on each decode, and each keeps its own position.
     */
    private final ParsableByteArray sectionData;
    private final ParsableBitArray sectionHeader;

    private TimestampAdjuster timestampAdjuster;

    public SpliceInfoDecoder() {
        sectionData = new ParsableByteArray();
        sectionHeader = new ParsableBitArray();
    }

    @Override
    protected Metadata decode(MetadataInputBuffer buffer, ByteBuffer data) {
        // The adjuster is rebuilt whenever buffer.subsampleOffsetUs no longer matches timestampAdjuster.getTimestampOffsetUs(), then
        // shifted by buffer.timeUs - buffer.subsampleOffsetUs.
        if (timestampAdjuster == null || buffer.subsampleOffsetUs != timestampAdjuster.getTimestampOffsetUs()) {
            timestampAdjuster = new TimestampAdjuster(buffer.timeUs);
            timestampAdjuster.adjustSampleTimestamp(buffer.timeUs - buffer.subsampleOffsetUs);
        }
        byte[] bytes = data.array();
        int size = data.limit();
        this.sectionData.reset(bytes, size);
        sectionHeader.reset(bytes, size);
        // Skip to the pts_adjustment field
        sectionHeader.skipBits(19 + 20);
        // Assembles the 33-bit pts_adjustment: the top bit moves to bit 32 and the next 32 bits
        // are masked as unsigned, so a top bit of 1 with low bits of 0 gives 4294967296.
        long ptsAdjustment = ((long) sectionHeader.readBits(1)) << 32;
        ptsAdjustment |= sectionHeader.readBits(32) & 0xFFFFFFFFL;
        sectionHeader.skipBits(20);
        int spliceCommandLength = sectionHeader.readBits(12);
        int spliceCommandType = sectionHeader.readBits(8);

        ParsableByteArray sectionData = this.sectionData;
        // The bit reader consumed 39 + 1 + 32 + 20 + 12 + 8 = 112 bits, so skipping 14 bytes puts
        // the byte reader at the command body.
        sectionData.skipBytes(14);

        SpliceCommand command;
        switch (spliceCommandType) {
            case 0x00:
                command = new SpliceNullCommand();
                break;

            case 0x04:
                command = SpliceScheduleCommand.parse(sectionData);
                break;

            case 0x05:
                command = SpliceInsertCommand.parse(sectionData, ptsAdjustment, timestampAdjuster);
                break;

            case 0x06:
                command = TimeSignalCommand.parse(sectionData, ptsAdjustment, timestampAdjuster);
                break;

            case 0xFF:
                // Only the private command needs the length, which sizes its private bytes after
                // the 4-byte identifier.
                command =
                        PrivateCommand.parse(
                                sectionData, spliceCommandLength, ptsAdjustment);
                break;

            default:
                command = null;
                break;

        }


        // Unhandled command types produce an empty Metadata rather than an error.
        return command == null ? new Metadata() : new Metadata(command);
    }

}
