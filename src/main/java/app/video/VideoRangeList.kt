/*
 * Parcelable wrapper around a list of VideoRecordRange, with equality and hashing taken from the
 * list. It parcels the count followed by each range in order, and createFromParcel rebuilds the
 * list in that same order.
 */
package app.video

import android.os.Parcel
import android.os.Parcelable

class VideoRangeList(val data: List<VideoRecordRange>) : Parcelable {
    /**
     * Returns the same list as data.
     */
    val ranges: List<VideoRecordRange> get() = data
    override fun describeContents(): Int = 0
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoRangeList) return false
        return this.data == other.data
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "VideoRangeList(data=$data)"
    }
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count prefix tells createFromParcel how many ranges to read back. Without it the
        // reader could not tell where the list ends.
        out.writeInt(data.size)
        data.forEach {
            it.writeToParcel(out, flags)
        }
    }
    companion object CREATOR : Parcelable.Creator<VideoRangeList> {
        override fun createFromParcel(parcel: Parcel): VideoRangeList {
            val size = parcel.readInt()
            val result = ArrayList<VideoRecordRange>(size)
            for (i in 0 until size) {
                // Each range reads its own fields in sequence, so the ranges must be read in the
                // order they were written.
                result.add(VideoRecordRange.CREATOR.createFromParcel(parcel))
            }
            return VideoRangeList(result)
        }
        override fun newArray(size: Int): Array<VideoRangeList?> {
            return arrayOfNulls(size)
        }
    }
}
