/*
 * Parcelable pair of a dialog title string and an icon resource id.
 */
package app.alert

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AlertDialogTitleData(
    val title: String,
    val iconResId: Int
) : Parcelable
