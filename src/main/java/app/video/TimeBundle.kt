/*
 * Parcelable pair of ints that is written as window and then time, and read back in that same
 * order.
 */
package app.video

import android.os.Parcel
import android.os.Parcelable

data class TimeBundle(val window: Int, val time: Int): Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(window)
        out.writeInt(time)
    }
    companion object CREATOR : Parcelable.Creator<TimeBundle> {
        override fun createFromParcel(parcel: Parcel): TimeBundle {
            // Kotlin evaluates the arguments left to right, so the first int read becomes window
            // and the second becomes time.
            return TimeBundle(parcel.readInt(), parcel.readInt())
        }
        override fun newArray(size: Int): Array<TimeBundle?> {
            return arrayOfNulls(size)
        }
    }
}
