/*
 * Holds one interest string as a Parcelable whose parcel form is that single string, so an
 * InterestAttachment's parcel is exactly this record.
 */
package app.editor3

import android.os.Parcel
import android.os.Parcelable

class InterestData(
    val interest: String,
) : Parcelable {
    /**
     * The !! throws if the parcel holds a null string where the interest is expected.
     */
    constructor(parcel: Parcel) : this(
        interest = parcel.readString()!!,
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(interest)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InterestData) return false

        if (interest != other.interest) return false

        return true
    }

    /**
     * Hashes only interest, which matches equals.
     */
    override fun hashCode(): Int {
        return interest.hashCode()
    }

    override fun toString(): String {
        return "InterestData(interest=$interest)"
    }

    companion object CREATOR : Parcelable.Creator<InterestData> {
        override fun createFromParcel(parcel: Parcel): InterestData {
            return InterestData(parcel)
        }

        override fun newArray(size: Int): Array<InterestData?> {
            return arrayOfNulls(size)
        }
    }
}
