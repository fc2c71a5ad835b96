/*
 * The editor's aspect choices as a parcelable sealed set. Two data classes carry a ratio, four
 * objects each fix one, and a shared parceler stores a ratio as a single double.
 */
package com.fenriro.sdk.ve.data

import android.os.Parcel
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.data.aspect.AspectSettings
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

sealed class EditorAspectSettings : AspectSettings {

    /** The ratio of the source media; 9:16 until it is known. */
    @Parcelize
    @TypeParceler<AspectRatio, AspectRatioParceler>
    data class Original(override val aspectRatio: AspectRatio = AspectRatio(9.0 / 16.0)) : EditorAspectSettings()

    @Parcelize
    @TypeParceler<AspectRatio, AspectRatioParceler>
    /**
     * Holds whatever ratio it is given and parcels it through AspectRatioParceler, as Original
     * does.
     */
    data class Free(override val aspectRatio: AspectRatio) : EditorAspectSettings()

    @Parcelize
    object _16_9 : EditorAspectSettings() {
        // Each read builds a new AspectRatio.
        override val aspectRatio get() = AspectRatio(16.0 / 9.0)
    }

    @Parcelize
    object _9_16 : EditorAspectSettings() {
        override val aspectRatio get() = AspectRatio(9.0 / 16.0)
    }

    @Parcelize
    object _4_3 : EditorAspectSettings() {
        override val aspectRatio get() = AspectRatio(4.0 / 3.0)
    }

    @Parcelize
    object _4_5 : EditorAspectSettings() {
        override val aspectRatio get() = AspectRatio(4.0 / 5.0)
    }

    internal object AspectRatioParceler : Parceler<AspectRatio> {
        /**
         * Reads back the single double that write stores, so both must keep the same layout.
         */
        override fun create(parcel: Parcel) = AspectRatio(parcel.readDouble())

        /**
         * Only aspect is written, so no other state of AspectRatio survives a parcel round trip.
         */
        override fun AspectRatio.write(parcel: Parcel, flags: Int) = parcel.writeDouble(aspect)
    }
}
