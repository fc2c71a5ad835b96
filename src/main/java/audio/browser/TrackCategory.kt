/*
 * Models a node in a category tree that links upward to its parent and can be sent through a
 * Parcel. Equality, hashing, toString and parceling all recurse along the parent chain. Two
 * categories are therefore equal only if their whole ancestry matches, and a parceled category
 * carries every ancestor with it.
 */
package audio.browser

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class TrackCategory(
    val id: Int,
    val title: String,
    val type: TrackCategoryType,
    val imageUri: Uri,
    private val parent: TrackCategory?,
) : Parcelable {

    val hasParent: Boolean
        get() = parent != null

    /**
     * Only TRACKS nodes are leaves, while CATEGORY and GROUPS nodes can be opened further.
     */
    val isExpandable: Boolean
        get() = type != TrackCategoryType.TRACKS

    /**
     * Checks this node first and then walks up through the parents, returning the first node of
     * the given type, or null at the root.
     */
    fun findAncestor(type: TrackCategoryType): TrackCategory? {
        return if (this.type == type) {
            this
        } else parent?.findAncestor(type)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackCategory) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (type != other.type) return false
        if (imageUri != other.imageUri) return false
        if (parent != other.parent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + imageUri.hashCode()
        result = 31 * result + (parent?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TrackCategory(id=$id, title=$title, type=$type, imageUri=$imageUri, parent=$parent)"
    }

    enum class TrackCategoryType {
        CATEGORY,
        GROUPS,
        TRACKS,
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(title)
        out.writeString(type.name)
        out.writeParcelable(imageUri, flags)
        // A 1/0 flag comes before the parent so that createFromParcel knows whether to recurse,
        // and the parent's fields follow inline.
        if (parent != null) {
            out.writeInt(1)
            parent.writeToParcel(out, flags)
        } else {
            out.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<TrackCategory> {
        override fun createFromParcel(parcel: Parcel): TrackCategory {
            // Reads must mirror the write order exactly: id, title, type name, image Uri, then the
            // parent flag. valueOf throws if the stored name is not a constant.
            return TrackCategory(
                id = parcel.readInt(),
                title = parcel.readString()!!,
                type = TrackCategoryType.valueOf(parcel.readString()!!),
                imageUri = parcel.readParcelable(TrackCategory::class.java.classLoader)!!,
                parent = if (parcel.readInt() == 0) {
                    null
                } else {
                    createFromParcel(parcel)
                }
            )
        }

        override fun newArray(size: Int): Array<TrackCategory?> {
            return arrayOfNulls(size)
        }
    }

}
