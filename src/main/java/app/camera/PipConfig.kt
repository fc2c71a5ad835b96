/*
 * Parcelable pairing of a video Uri with a flag for opening PiP settings, written and read field
 * by field.
 */
package app.camera

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class PipConfig(
    val video: Uri,
    val openPipSettings: Boolean
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them; the boolean travels as an int, where
     * any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(
        video = parcel.readParcelable(PipConfig::class.java.classLoader)!!,
        openPipSettings = parcel.readInt() != 0
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(video, flags)
        out.writeInt(if (openPipSettings) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PipConfig> {
        override fun createFromParcel(parcel: Parcel): PipConfig {
            return PipConfig(parcel)
        }

        override fun newArray(size: Int): Array<PipConfig?> {
            return arrayOfNulls(size)
        }
    }
}
