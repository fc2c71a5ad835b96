package app.model

import app.resetdialog.Scaler
import resources.R.drawable as IconRes
import resources.R.string as StringRes

/**
 * Asked when leaving the camera with recordings: start over, keep them, or stay.
 */
object ExitCameraDialog : Scaler {
    override val messageResId: Int = StringRes.cameraExitMessage
    override val descriptionResId: Int = StringRes.cameraExitDescription
    override val iconResId: Int = IconRes.dialogIcon
    override val startOverTextResId: Int = StringRes.cameraExitStartOver
    override val resetTextResId: Int = StringRes.cameraExitDiscard
    override val cancelTextResId: Int = StringRes.cameraDialogCancel
}
