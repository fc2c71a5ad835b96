/*
 * Carries the arguments of a media preview: a request key, a selection flag, the media URI and
 * size, a video flag and the rectangle the enter animation starts from. It is Parcelable so it can
 * travel in a fragment's arguments bundle. equals, hashCode and toString cover all six fields, as
 * a data class would.
 */
package gallery.preview

import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size

class PreviewArgs(
    val requestKey: String,
    val isSelected: Boolean,
    val uri: Uri,
    val mediaSize: Size,
    val isVideo: Boolean,
    val thumbPos: Rect,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in createFromParcel field for field; both
     * booleans are stored as 1 or 0 ints.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestKey)
        dest.writeInt(if (isSelected) 1 else 0)
        dest.writeParcelable(uri, flags)
        dest.writeSize(mediaSize)
        dest.writeInt(if (isVideo) 1 else 0)
        dest.writeParcelable(thumbPos, flags)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreviewArgs) return false

        if (requestKey != other.requestKey) return false
        if (isSelected != other.isSelected) return false
        if (uri != other.uri) return false
        if (mediaSize != other.mediaSize) return false
        if (isVideo != other.isVideo) return false
        if (thumbPos != other.thumbPos) return false

        return true
    }

    override fun hashCode(): Int {
        var result = requestKey.hashCode()
        // Uses the usual multiply-by-31 combination, with each boolean adding 1 or 0. Two args
        // that differ only in isSelected therefore hash differently.
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + uri.hashCode()
        result = 31 * result + mediaSize.hashCode()
        result = 31 * result + (if (isVideo) 1 else 0)
        result = 31 * result + thumbPos.hashCode()
        return result
    }

    override fun toString(): String {
        return "PreviewArgs(requestKey=$requestKey, isSelected=$isSelected, uri=$uri, " +
                "mediaSize=$mediaSize, isVideo=$isVideo, thumbPos=$thumbPos)"
    }

    companion object CREATOR : Parcelable.Creator<PreviewArgs> {

        /**
         * Fields are read back in write order. The casts throw if the parcel holds null where a
         * String, Uri or Rect is expected.
         */
        override fun createFromParcel(parcel: Parcel): PreviewArgs =
            PreviewArgs(
                requestKey = parcel.readString() as String,
                isSelected = parcel.readInt() != 0,
                uri = parcel.readParcelable(PreviewArgs::class.java.classLoader) as Uri,
                mediaSize = parcel.readSize(),
                isVideo = parcel.readInt() != 0,
                thumbPos = parcel.readParcelable(PreviewArgs::class.java.classLoader) as Rect,
            )

        override fun newArray(size: Int): Array<PreviewArgs?> =
            arrayOfNulls(size)
    }
}
