/*
 * Parcelable record of one exported video: the media, extra audio and interactive preview uris,
 * the width and height, and the duration. writeToParcel and createFromParcel must keep the same
 * field order.
 */
package app.export3

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * One exported video file; durationUs is the length read back from the written file.
 */
data class ExportVideo(
    val media: Uri,
    val width: Int,
    val height: Int,
    val extraAudioFile: Uri,
    val interactivePreviewFile: Uri,
    val durationUs: Long,
) : Parcelable {

    /**
     * Truncated to whole milliseconds: 1_999_999 µs gives 1999.
     */
    val durationMs: Long
        get() = durationUs / 1000

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(media, flags)
        out.writeInt(width)
        out.writeInt(height)
        out.writeParcelable(extraAudioFile, flags)
        out.writeParcelable(interactivePreviewFile, flags)
        out.writeLong(durationUs)
    }

    companion object CREATOR : Parcelable.Creator<ExportVideo> {
        override fun createFromParcel(parcel: Parcel): ExportVideo {
            // Uri's class loader is used to read the three Uri fields; a null read throws at the
            // !! instead of building an ExportVideo.
            val loader = Uri::class.java.classLoader
            return ExportVideo(
                parcel.readParcelable(loader)!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readParcelable(loader)!!,
                parcel.readParcelable(loader)!!,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<ExportVideo?> = arrayOfNulls(size)
    }
}
