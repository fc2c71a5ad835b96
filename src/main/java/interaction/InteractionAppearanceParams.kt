/*
 * Carries a background type and three color values for interaction styling across Android parcels.
 * The writer and the creator handle the fields in one fixed order: background type, then hint,
 * text and answer background colors. Reading works only while that order matches exactly.
 */
package interaction

import android.os.Parcel
import android.os.Parcelable

data class InteractionAppearanceParams(
    val bgType: BackgroundType,
    val hintTextColor: Int,
    val textColor: Int,
    val answerBgColor: Int,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Parcels are read back positionally, so any change to the order or number of fields here
        // must be mirrored in createFromParcel.
        out.writeParcelable(bgType, flags)
        out.writeInt(hintTextColor)
        out.writeInt(textColor)
        out.writeInt(answerBgColor)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractionAppearanceParams> =
            object : Parcelable.Creator<InteractionAppearanceParams> {

                override fun createFromParcel(parcel: Parcel): InteractionAppearanceParams {
                    // The background type must come back non-null; a null read throws here instead
                    // of building a partial object.
                    return InteractionAppearanceParams(
                        bgType = parcel.readParcelable(InteractionAppearanceParams::class.java.classLoader)!!,
                        hintTextColor = parcel.readInt(),
                        textColor     = parcel.readInt(),
                        answerBgColor = parcel.readInt(),
                    )
                }

                override fun newArray(size: Int): Array<InteractionAppearanceParams?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun toString(): String = "InteractionOnVideoAppearanceParams(" +
        "bgType=$bgType," +
        " hintTextColor=$hintTextColor," +
        " textColor=$textColor," +
        " answerBgColor=$answerBgColor)"
}
