package app.scte35;

import android.os.Parcel;

/**
 * Represents a splice null command.
 */
public final class SpliceNullCommand extends SpliceCommand {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
