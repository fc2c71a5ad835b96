/*
 * Describes how a video is scaled: a stateless Fit, or CenterInside, which carries the
 * BackgroundType that fills the space around the frame. Unlike BackgroundType, each subtype here
 * writes its own parcel payload. CenterInside nests its background as a Parcelable, so
 * unparcelling it goes through the CREATOR of the matching BackgroundType subtype.
 */
package app.media2

import android.os.Parcel
import android.os.Parcelable

sealed class ScaleType : Parcelable {

    object Fit : ScaleType() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1) // Marker value; the object has no state
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Fit> = object : Parcelable.Creator<Fit> {
            override fun createFromParcel(parcel: Parcel): Fit {
                return Fit.also { parcel.readInt() } // Read and discard the marker
            }

            override fun newArray(size: Int): Array<Fit?> {
                return arrayOfNulls(size)
            }
        }
    }


    data class CenterInside(val backgroundType: BackgroundType) : ScaleType() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // writeParcelable writes the concrete class name before the payload, so the reader can
            // find the right BackgroundType subtype's CREATOR.
            dest.writeParcelable(backgroundType, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CenterInside> =
                object : Parcelable.Creator<CenterInside> {
                    override fun createFromParcel(parcel: Parcel): CenterInside {
                        // Resolves the nested class with this class's loader. The !! makes a null
                        // background throw here rather than build a CenterInside without one.
                        return CenterInside(parcel.readParcelable(CenterInside::class.java.classLoader)!!)
                    }

                    override fun newArray(size: Int): Array<CenterInside?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
