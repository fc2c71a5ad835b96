/*
 * Holds one music effect entry of the export bundle as a Parcelable. writeToParcel stores title,
 * the type's enum name and the uri in that order, and createFromParcel reads them back in the same
 * order, so both must change together.
 */
package app.export.bundle

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.fenriro.sdk.veui.domain.effects.MusicEffectType

data class MusicEffectExportData(
    val title: String,
    val type: MusicEffectType,
    val uri: Uri
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(type.name)
        out.writeParcelable(uri, flags)
    }

    companion object CREATOR : Parcelable.Creator<MusicEffectExportData> {

        /**
         * The non-null assertions throw if a field reads back as null, and valueOf throws when the
         * stored name is not a constant of MusicEffectType.
         */
        override fun createFromParcel(parcel: Parcel): MusicEffectExportData =
            MusicEffectExportData(
                parcel.readString()!!,
                MusicEffectType.valueOf(parcel.readString()!!),
                parcel.readParcelable(MusicEffectExportData::class.java.classLoader)!!
            )

        override fun newArray(size: Int): Array<MusicEffectExportData?> =
            arrayOfNulls(size)
    }
}
