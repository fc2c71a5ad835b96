/*
 * Turns the resource ids carried by a Scaler into strings and an icon, builds a
 * ResetAlertDialogFragment from them and shows it under the fragment's fixed tag. The cancelable
 * flag only controls dismissal on an outside touch. The four callbacks are handed to the
 * fragment's callback properties rather than to the Builder.
 */
package app.resetdialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.alert.AlertDialogTitleData
import files.resolveIcon

class DefaultResetDialogLauncher(
    private val context: Context
) :  ResetDialogLauncher {

    override fun show(
        fragmentManager: FragmentManager,
        alertType: Scaler,
        cancelable: Boolean,
        doOnStartOver: () -> Unit,
        doOnReset: () -> Unit,
        doOnCancel: () -> Unit,
        doOnBack: () -> Unit
    ) {
        // Removes an earlier instance with the same tag first, so a repeated call replaces the
        // dialog rather than stacking a second one.
        fragmentManager.findFragmentByTag(ResetAlertDialogFragment.TAG)?.also {
            fragmentManager.beginTransaction().remove(it).commit()
        }
         ResetAlertDialogFragment.Builder()
             .setTitleData(
                 AlertDialogTitleData(
                     title = context.getString(alertType.messageResId),
                     iconResId = resolveIcon(context, alertType.iconResId)
                 )
             )
            .setDescription(
                description = context.getString(alertType.descriptionResId)
            )
             .setStartOverButton(
                 buttonText = context.getString(alertType.startOverTextResId),
             )
            .setResetButton(
                buttonText = context.getString(alertType.resetTextResId),
            )
            .setCancelButton(
                buttonText = context.getString(alertType.cancelTextResId),
            )
            .setCanceledOnTouchOutside(cancelable)
             .build().apply {
                 // Callbacks are assigned after build() and before show(), because the fragment
                 // copies them into its click listeners only when its view is created.
                 this.onStartOver = doOnStartOver
                 this.onReset = doOnReset
                 this.onCancel = doOnCancel
                 this.onBack = doOnBack
             }.show(fragmentManager, ResetAlertDialogFragment.TAG)
    }
}
