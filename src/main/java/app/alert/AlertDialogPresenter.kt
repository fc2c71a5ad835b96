/*
 * Turns a FrameSpec's resource ids into an alert dialog and shows it under a fixed tag, after
 * removing any fragment already under that tag.
 */
package app.alert

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.effects.media.FrameSpec
import files.resolveIcon
import java.lang.ref.WeakReference

/**
 * Shows an [AlertDialogFragment] for the given alert type, replacing one that is already shown.
 */
class AlertDialogPresenter : DialogHost {

    override fun show(
        contextRef: WeakReference<Context>,
        fragmentManager: FragmentManager,
        alertType: FrameSpec,
        cancelable: Boolean,
        doOnPositive: () -> Unit,
        doOnNegative: () -> Unit,
        doOnBack: () -> Unit,
    ) {
        // This tag must match the one passed to show below; the removal commit is applied
        // asynchronously.
        fragmentManager.findFragmentByTag("EditorAlertDialogFragment")?.let {
            fragmentManager.beginTransaction().remove(it).commit()
        }

        // When the context is gone nothing is shown, but the earlier dialog has already been
        // removed.
        val context = contextRef.get() ?: return

        // The negative text is always resolved from a resource, so the single okay-button layout
        // appears only when that string is empty.
        val dialog = AlertDialogFragment.Builder()
            .setTitle(
                titleData = AlertDialogTitleData(
                    title = context.getString(alertType.messageResId),
                    iconResId = resolveIcon(
                        context,
                        alertType.iconResId,
                    ),
                ),
            )
            .setDescription(
                description = context.getString(alertType.descriptionResId),
            )
            .setPositiveButton(
                buttonText = context.getString(alertType.positiveTextResId),
            )
            .setNegativeButton(
                buttonText = context.getString(alertType.negativeTextResId),
            )
            .setCancelable(cancelable)
            .build()
            .apply {
                // The callbacks are assigned after build because they are not part of the
                // arguments bundle.
                onPositive = doOnPositive
                onNegative = doOnNegative
                onBack = doOnBack
            }

        dialog.show(
            fragmentManager,
            "EditorAlertDialogFragment",
        )
    }
}
