/*
 * Carries gallery pager options through a Parcel: which media kinds are allowed, the bounds on
 * item count, and the mode. By default both kinds are allowed, 1 to Int.MAX_VALUE items may be
 * picked, and the mode is NORMAL.
 */
package app.gallery.ui

import android.os.Parcel
import android.os.Parcelable
import app.effects.media.GalleryMode

internal data class GalleryPagerArgs(
    val supportsVideo: Boolean = true,
    val supportsImage: Boolean = true,
    val maxItems: Int = Int.MAX_VALUE,
    val minItems: Int = 1,
    val mode: GalleryMode = GalleryMode.NORMAL
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order must match the reads in createFromParcel. Booleans go in as 1 or 0 and the
     * mode as its enum name.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeInt(if (supportsVideo) 1 else 0)
            writeInt(if (supportsImage) 1 else 0)
            writeInt(maxItems)
            writeInt(minItems)
            writeString(mode.name)
        }
    }

    class ArgsCreator : Parcelable.Creator<GalleryPagerArgs> {
        /**
         * Fields are read back in the order they were written, and any nonzero int becomes true.
         * valueOf throws if the stored name matches no GalleryMode.
         */
        override fun createFromParcel(parcel: Parcel): GalleryPagerArgs =
            GalleryPagerArgs(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                GalleryMode.valueOf(parcel.readString()!!)
            )

        override fun newArray(size: Int): Array<out GalleryPagerArgs?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GalleryPagerArgs> = ArgsCreator()
    }
}
