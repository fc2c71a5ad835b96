package app.scte35;

import va.e2_2;
import va.r1_2;

/**
 * Base class for SCTE-35 splice commands.
 */
public abstract class SpliceCommand implements nb.a_2.b_2 {

    /**
     * Base for the parsed command types. Metadata and byte access are delegated to nb.b_2.
     */
    @Override
    public String toString() {
        return "SCTE-35 splice command: type=" + this.getClass().getSimpleName();
    }

    @Override
    public byte[] K() {
        return nb.b_2.a(this);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public r1_2 m() {
        return nb.b_2.b(this);
    }

    @Override
    public void x(e2_2.b_2 builder) {
        nb.b_2.c(this, builder);
    }

}
