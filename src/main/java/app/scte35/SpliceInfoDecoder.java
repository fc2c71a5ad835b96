package app.scte35;

import java.nio.ByteBuffer;

import nb.h_2;

import vc.a0_2;
import vc.b0_2;
import vc.k0_2;

/**
 * Decodes splice info sections and produces splice commands.
 */
public final class SpliceInfoDecoder extends h_2 {

    private final b0_2 sectionData;
    private final a0_2 sectionHeader;

    private k0_2 timestampAdjuster;

    public SpliceInfoDecoder() {
        sectionData = new b0_2();
        sectionHeader = new a0_2();
    }

    @Override
    protected nb.a_2 b(nb.e_2 buffer, ByteBuffer data) {
        // The adjuster is rebuilt whenever buffer.i no longer matches timestampAdjuster.e(), then
        // shifted by buffer.e - buffer.i.
        if (timestampAdjuster == null || buffer.i != timestampAdjuster.e()) {
            timestampAdjuster = new k0_2(buffer.e);
            timestampAdjuster.a(buffer.e - buffer.i);
        }
        // Uses the backing array from index 0 up to limit, ignoring position and arrayOffset. A
        // buffer without an accessible array throws.
        byte[] bytes = data.array();
        int size = data.limit();
        this.sectionData.S(bytes, size);
        sectionHeader.o(bytes, size);
        // Skip to the pts_adjustment field
        sectionHeader.r(19 + 20);
        // pts_adjustment is 33 bits. The top bit lands at bit 32, and the mask stops sign
        // extension of the low 32. Example: top bit 1 and low bits 0 give 4294967296.
        long ptsAdjustment = ((long) sectionHeader.h(1)) << 32;
        ptsAdjustment |= sectionHeader.h(32) & 0xFFFFFFFFL;
        // Skips cw_index (8 bits) and tier (12 bits).
        sectionHeader.r(20);
        int spliceCommandLength = sectionHeader.h(12);
        int spliceCommandType = sectionHeader.h(8);

        b0_2 sectionData = this.sectionData;
        // 14 bytes = 112 bits = 39 + 33 + 20 + 12 + 8. This places sectionData at the first byte
        // of the command body.
        sectionData.V(14);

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
                command =
                        PrivateCommand.parse(
                                sectionData, spliceCommandLength, ptsAdjustment);
                break;

            // Unknown command types give an empty result rather than an error.
            default:
                command = null;
                break;

        }


        return command == null ? new nb.a_2() : new nb.a_2(command);
    }

}
