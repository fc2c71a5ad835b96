/*
 * Defines a parcelable audio track that is either local or remote, together with its factories.
 * The track is flattened to a parcel field by field, and the nested creator reads the fields back
 * in the same order to rebuild it. The factory companion exposes that creator as the static
 * CREATOR field Android looks up. It also provides helpers that pick the id and the source type.
 */
package audio.browser

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class AudioTrack2(
    val id: UUID,
    val title: String,
    val uri: Uri,
    val durationMs: Long,
    val source: DataSourceType,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val fromMs: Long = 0L,
    val toMs: Long = 0L,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in createFromParcel exactly. The source enum
     * is stored by its name, so renaming a constant breaks tracks parcelled before the rename.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeString(title)
        out.writeParcelable(uri, flags)
        out.writeLong(durationMs)
        out.writeString(source.name)
        out.writeString(subtitle)
        out.writeString(imageUrl)
        out.writeLong(fromMs)
        out.writeLong(toMs)
    }

    class TrackCreator : Parcelable.Creator<AudioTrack2> {
        /**
         * Reads fields in the write order. requireNotNull throws if the title or uri comes back
         * null. DataSourceType.valueOf throws on a name it does not recognise.
         */
        override fun createFromParcel(parcel: Parcel): AudioTrack2 = AudioTrack2(
            parcel.readSerializable() as UUID,
            requireNotNull(parcel.readString()),
            requireNotNull(parcel.readParcelable(AudioTrack2::class.java.classLoader)),
            parcel.readLong(),
            DataSourceType.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readLong(),
        )

        override fun newArray(size: Int): Array<AudioTrack2?> = arrayOfNulls(size)
    }

    companion object Factory {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrack2> = TrackCreator()

        /**
         * A local track always gets a fresh random UUID, no image, and fromMs and toMs of 0.
         */
        fun createLocal(title: String, uri: Uri, durationMs: Long, subtitle: String? = null): AudioTrack2 =
            AudioTrack2(
                UUID.randomUUID(), title, uri, durationMs, DataSourceType.LOCAL, subtitle
            )


        /**
         * A null or empty id gives a random UUID. Otherwise UUID.fromString parses the id and
         * throws IllegalArgumentException if it is malformed. fromMs and toMs stay 0.
         */
        fun createRemote(
            id: String? = null,
            title: String,
            uri: Uri,
            durationMs: Long,
            subtitle: String? = null,
            imageUrl: String? = null
        ): AudioTrack2 =
            AudioTrack2(
                if (id.isNullOrEmpty()) UUID.randomUUID() else UUID.fromString(id),
                title,
                uri,
                durationMs,
                DataSourceType.REMOTE,
                subtitle,
                imageUrl
            )
    }
}
