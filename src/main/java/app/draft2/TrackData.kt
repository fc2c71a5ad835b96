/*
 * TrackData describes an audio track by id, title, Uri, optional artist and a start/end range in
 * milliseconds, and can be sent through a Parcel. writeToParcel and TrackDataCreator must read and
 * write the fields in the same order. Artist is the only field that may come back null.
 */
package app.draft2

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class TrackData(
    val id: UUID,
    val title: String,
    val localUri: Uri,
    val artist: String? = null,
    val fromMs: Long = 0,
    val toMs: Long = 0
) : Parcelable {

    /**
     * With toMs left at 0 the result goes negative: fromMs 3_000 gives -3_000.
     */
    val durationMs: Long get() = toMs - fromMs
    /**
     * An end of 0 doubles as "no end set", so a real end at exactly 0 ms counts as unset.
     */
    val hasToMs: Boolean get() = toMs != 0L
    /**
     * A track streamed from a network address rather than read from a file.
     */
    val isRemote: Boolean get() = localUri.scheme == "http" || localUri.scheme == "https"
    /**
     * url and uri both give localUri, one as a string and one as a Uri.
     */
    val url: String get() = localUri.toString()
    val uri: Uri get() = localUri

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The UUID goes through Serializable and is cast back to UUID when read.
        out.writeSerializable(id)
        out.writeString(title)
        out.writeParcelable(localUri, flags)
        out.writeString(artist)
        out.writeLong(fromMs)
        out.writeLong(toMs)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrackData> = TrackDataCreator()
    }

    class TrackDataCreator : Parcelable.Creator<TrackData> {
        override fun createFromParcel(parcel: Parcel): TrackData = TrackData(
            id = parcel.readSerializable() as UUID,
            title = parcel.readString()!!,
            localUri = parcel.readParcelable<Uri>(TrackData::class.java.classLoader)!!,
            artist = parcel.readString(),
            fromMs = parcel.readLong(),
            toMs = parcel.readLong(),
        )

        override fun newArray(size: Int): Array<TrackData?> = arrayOfNulls(size)
    }
}
