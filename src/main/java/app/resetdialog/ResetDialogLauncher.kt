package app.resetdialog

import androidx.fragment.app.FragmentManager

/**
 * Interface for ResetAlertDialogFragment Launchers.
 */
interface ResetDialogLauncher {
    /**
     * Displays dialog with options to reset, start over, and cancel.
     *
     * @param fragmentManager The FragmentManager required to show the dialog.
     * @param alertType The alert type that determines the dialog content (message, description, etc.).
     * @param cancelable If `true`, the dialog will dismiss when the user touches outside of it.
     * @param doOnStartOver Callback for the "Start Over" button.
     * @param doOnReset Callback for the "Reset" button.
     * @param doOnCancel Callback for the "Cancel" button.
     * @param doOnBack Callback for the back press action.
     */
    fun show(
        fragmentManager: FragmentManager,
        alertType: Scaler,
        cancelable: Boolean,
        doOnStartOver: () -> Unit,
        doOnReset: () -> Unit,
        doOnCancel: () -> Unit,
        doOnBack: () -> Unit
    )
}
