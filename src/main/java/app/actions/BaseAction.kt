package app.actions

import android.os.Parcelable

/**
 * An action button: the theme attribute of its icon, its name and its category (visibilityMode).
 */
abstract class BaseAction(
    val iconAttrResId: Int,
    val nameResId: Int,
    val visibilityMode: Int,
) : Parcelable {
    override fun toString(): String =
        "BaseAction(iconAttrResId=$iconAttrResId, nameResId=$nameResId, visibilityMode=$visibilityMode)"
}
