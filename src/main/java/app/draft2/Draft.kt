/*
 * Draft records one saved draft: its same-day index, creation time, preview with rotation, storage
 * directory, duration and an optional parent draft. writeToParcel and DraftCreator must handle the
 * fields in the same order. The parent is written recursively after a 0/1 flag, so a whole chain
 * of parents goes into one parcel. The nested Preview parcels its Uri and the name of its
 * rotation.
 */
package app.draft2

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.core.Rotation
import java.io.File

data class Draft(
    val sameDayIndex: Int,
    val creationTimestampMs: Long,
    val preview: Preview,
    val dir: File,
    val durationMs: Long,
    val parent: Draft?,
) : Parcelable {

    /**
     * Identity rests on the creation timestamp alone, so two drafts with the same timestamp but
     * different directories count as the same draft.
     */
    fun isSameDraft(other: Draft): Boolean = creationTimestampMs == other.creationTimestampMs

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(sameDayIndex)
        out.writeLong(creationTimestampMs)
        preview.writeToParcel(out, flags)
        out.writeSerializable(dir)
        out.writeLong(durationMs)
        // The flag tells createFromParcel whether a nested draft follows; 0 means the chain ends
        // here.
        if (parent == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            parent.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Draft> = DraftCreator()
    }

    class DraftCreator : Parcelable.Creator<Draft> {
        override fun createFromParcel(parcel: Parcel): Draft = Draft(
            sameDayIndex = parcel.readInt(),
            creationTimestampMs = parcel.readLong(),
            preview = Preview.CREATOR.createFromParcel(parcel),
            dir = parcel.readSerializable() as File,
            durationMs = parcel.readLong(),
            parent = if (parcel.readInt() == 0) {
                null
            } else {
                // Calls the same creator again, so a parent chain of any depth is read back in the
                // order it was written.
                CREATOR.createFromParcel(parcel)
            },
        )

        override fun newArray(size: Int): Array<Draft?> = arrayOfNulls(size)
    }

    data class Preview constructor(
        val uri: Uri,
        val rotation: Rotation,
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(uri, flags)
            // Rotation is stored by enum name, and valueOf in PreviewCreator throws if that name
            // matches no constant.
            out.writeString(rotation.name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Preview> = PreviewCreator()

            /**
             * empty() returns this one shared instance every time instead of allocating a new one.
             */
            private val EMPTY = Preview(Uri.EMPTY, Rotation.ROTATION_0)

            fun empty(): Preview = EMPTY
        }

        class PreviewCreator : Parcelable.Creator<Preview> {
            override fun createFromParcel(parcel: Parcel): Preview = Preview(
                uri = parcel.readParcelable<Uri>(Preview::class.java.classLoader)!!,
                rotation = Rotation.valueOf(parcel.readString()!!),
            )

            override fun newArray(size: Int): Array<Preview?> = arrayOfNulls(size)
        }
    }
}
