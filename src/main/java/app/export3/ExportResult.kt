/*
 * Models the outcomes an export can report: finished videos, an error, progress, a stop with a
 * reason, or cancellation. Only Success and Error implement Parcelable, each by hand, writing
 * fields in a fixed order that its CREATOR reads back in the same order; Progress, Stopped and
 * ExportCancelled cannot be written to a Parcel.
 */
package app.export3

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

sealed class ExportResult {

    data class Success(
        val videoList: List<ExportVideo>,
        val preview: Uri,
        val metaUri: Uri,
        val additionalExportData: Bundle
    ) : ExportResult(), Parcelable {

        companion object CREATOR : Parcelable.Creator<Success> {
            override fun createFromParcel(parcel: Parcel): Success {
                // The list is written as a count followed by each ExportVideo, so this count
                // decides how many entries are read back.
                val count = parcel.readInt()
                val videoList = ArrayList<ExportVideo>(count)
                repeat(count) {
                    videoList.add(ExportVideo.CREATOR.createFromParcel(parcel))
                }
                // preview, metaUri and the Bundle are read in the same order writeToParcel writes
                // them.
                return Success(
                    videoList,
                    parcel.readParcelable(Success::class.java.classLoader),
                    parcel.readParcelable(Success::class.java.classLoader),
                    parcel.readBundle(Success::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<Success?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(videoList.size)
            videoList.forEach {
                it.writeToParcel(out, flags)
            }
            out.writeParcelable(preview, flags)
            out.writeParcelable(metaUri, flags)
            out.writeBundle(additionalExportData)
        }
    }

    data class Error(val type: ExportErrorType) : ExportResult(), Parcelable {

        companion object CREATOR : Parcelable.Creator<Error> {
            override fun createFromParcel(parcel: Parcel): Error {
                // The enum is restored from its name, so renaming an ExportErrorType constant
                // makes valueOf throw on parcels written with the old name.
                return Error(ExportErrorType.valueOf(parcel.readString()))
            }

            override fun newArray(size: Int): Array<Error?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(type.name)
        }
    }

    /**
     * Not Parcelable; percentage defaults to 0 and audioUri to null.
     */
    data class Progress(
        val preview: Uri,
        val audioUri: Uri? = null,
        val percentage: Int = 0
    ) : ExportResult()

    data class Stopped(val reason: ExportStopReason) : ExportResult()
    object ExportCancelled : ExportResult()
}
