/*
 * Carries the gallery screen's mode, multi-choice flag and media type, parcelled by hand.
 * writeToParcel writes mode name, flag as 1 or 0, then media type name, and ArgsCreator reads them
 * back in that same order. The two must change together; valueOf throws if a stored name no longer
 * matches a constant.
 */
package app.gallery.ui

import android.os.Parcel
import android.os.Parcelable
import app.effects.media.GalleryMode

data class GalleryArgs(
    val mode: GalleryMode,
    val supportsMultiChoice: Boolean = true,
    val galleryMediaType: GalleryMediaType = GalleryMediaType.EMPTY
) : Parcelable {

    class ArgsCreator : Parcelable.Creator<GalleryArgs> {

        override fun createFromParcel(parcel: Parcel): GalleryArgs = GalleryArgs(
            GalleryMode.valueOf(parcel.readString()!!),
            supportsMultiChoice = parcel.readInt() != 0,
            GalleryMediaType.valueOf(parcel.readString()!!)
        )

        override fun newArray(size: Int): Array<GalleryArgs?> = arrayOfNulls(size)

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GalleryArgs> = ArgsCreator()

    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        parcel.writeString(mode.name)
        parcel.writeInt(if (supportsMultiChoice) 1 else 0)
        parcel.writeString(galleryMediaType.name)
    }

}
