/*
 * Models a background option as a Parcelable sealed type: either a stateless Default or a Blur
 * holding a float percent. The shared writeToParcel in the base class writes each subtype's
 * payload. Each subtype's CREATOR must read back exactly that payload, in the same order and of
 * the same type, or the rest of the parcel is read out of step.
 */
package app.media2

import android.os.Parcel
import android.os.Parcelable

sealed class BackgroundType : Parcelable {

    object Default : BackgroundType() {

        @JvmField
        val CREATOR: Parcelable.Creator<Default> = object : Parcelable.Creator<Default> {
            override fun createFromParcel(parcel: Parcel): Default {
                return Default.also { parcel.readInt() } // Read and discard the marker
            }

            override fun newArray(size: Int): Array<Default?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Blur(val percent: Float) : BackgroundType() {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Blur> =
                object : Parcelable.Creator<Blur> {
                    override fun createFromParcel(parcel: Parcel): Blur {
                        // Reads the single float that writeToParcel wrote for Blur.
                        return Blur(parcel.readFloat())
                    }

                    override fun newArray(size: Int): Array<Blur?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        when (this) {
            is Default -> {
                dest.writeInt(1) // Marker value; the object has no state
            }

            is Blur -> {
                dest.writeFloat(percent)
            }
        }
    }
}
