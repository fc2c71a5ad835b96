/*
 * A parcelable background choice: either a two-colour gradient or one solid colour.
 */
package interaction

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class BackgroundType : Parcelable {

    @Parcelize
    data class Gradient(val startColor: Int, val endColor: Int) : BackgroundType()

    @Parcelize
    data class Solid(val color: Int) : BackgroundType()
}
