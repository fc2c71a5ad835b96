/*
 * One quiz answer with an id, a text and a selected flag, parcelled as a long, a string and an int
 * in that order, and compared by all three fields.
 */
package app.editor3

import android.os.Parcel
import android.os.Parcelable

class QuizAnswer(
    val id: Long,
    val text: String,
    val isSelected: Boolean,
) : Parcelable {
    /**
     * Any nonzero int is read as selected, which matches the 1 or 0 that writeToParcel stores.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        text = parcel.readString()!!,
        isSelected = parcel.readInt() != 0,
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(text)
        out.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuizAnswer) return false

        if (id != other.id) return false
        if (text != other.text) return false
        if (isSelected != other.isSelected) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + text.hashCode()
        // The flag adds 1 when selected and 0 otherwise; for id 5 the result is 31 * (155 + text
        // hash) + 1 when selected.
        result = 31 * result + if (isSelected) 1 else 0
        return result
    }

    override fun toString(): String {
        return "QuizData(id=$id, text=$text, isSelected=$isSelected)"
    }

    companion object CREATOR : Parcelable.Creator<QuizAnswer> {
        override fun createFromParcel(parcel: Parcel): QuizAnswer {
            return QuizAnswer(parcel)
        }

        override fun newArray(size: Int): Array<QuizAnswer?> {
            return arrayOfNulls(size)
        }
    }
}
