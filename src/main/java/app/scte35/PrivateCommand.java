package app.scte35;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

/**
 * Represents a private command.
 */
public final class PrivateCommand extends SpliceCommand {

    /**
     * Reads fields in the same order writeToParcel writes them: ptsAdjustment, identifier, then
     * the bytes.
     */
    public static final Parcelable.Creator<PrivateCommand> CREATOR = new Parcelable.Creator<PrivateCommand>() {

        @Override
        public PrivateCommand createFromParcel(Parcel in) {
            return new PrivateCommand(in);
        }

        @Override
        public PrivateCommand[] newArray(int size) {
            return new PrivateCommand[size];
        }

    };

    /**
     * The PTS adjustment applied to the command.
     */
    public final long ptsAdjustment;

    /**
     * The private command identifier.
     */
    public final long identifier;

    /**
     * The private bytes in the command.
     */
    public final byte[] privateBytes;

    /**
     * @param sectionData Holds data of the section after the splice_command_type field.
     * @param commandLength The value of the command_length field in the splice info header.
     * @param ptsAdjustment The PTS adjustment.
     * @return A {@link PrivateCommand} instance parsed from the {@code sectionData}.
     */
    /* package */ static PrivateCommand parse(
            ParsableByteArray sectionData, int commandLength, long ptsAdjustment) {
        long identifier = sectionData.readUnsignedInt();
        // commandLength counts the identifier as 4 bytes, and the rest is private payload. For
        // example, commandLength 10 gives 6 private bytes. Below 4, the array size is negative and
        // creation throws.
        byte[] privateBytes = new byte[commandLength - 4];
        sectionData.readBytes(privateBytes, 0, privateBytes.length);
        return new PrivateCommand(identifier, privateBytes, ptsAdjustment);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ptsAdjustment);
        dest.writeLong(identifier);
        dest.writeByteArray(privateBytes);
    }

    private PrivateCommand(long identifier, byte[] privateBytes, long ptsAdjustment) {
        this.ptsAdjustment = ptsAdjustment;
        this.identifier = identifier;
        this.privateBytes = privateBytes;
    }

    private PrivateCommand(Parcel in) {
        this.ptsAdjustment = in.readLong();
        this.identifier = in.readLong();
        this.privateBytes = Util.castNonNull(in.createByteArray());
    }

}
