/*
 * Enumerates the camera screen's two confirmation dialogs as FrameSpec values, each fixing the
 * resources a dialog reads: message, description, icon, and positive and negative button texts.
 * Both share the icon and the cancel text and differ in the other three.
 */
package app.model

import app.effects.media.FrameSpec
import resources.R.drawable as IconRes
import resources.R.string as StringRes

/**
 * The camera screen's confirmation dialogs.
 */
enum class DialogsHolder(
    override val messageResId: Int,
    override val descriptionResId: Int,
    override val iconResId: Int,
    override val positiveTextResId: Int,
    override val negativeTextResId: Int,
) : FrameSpec {
    DELETE_LAST_VIDEO(
        StringRes.cameraDeleteLastVideoMessage,
        StringRes.cameraDeleteLastVideoDescription,
        IconRes.dialogIcon,
        StringRes.cameraDeleteLastVideoPositive,
        StringRes.cameraDialogCancel,
    ),
    PIP_USE_HEADPHONES(
        StringRes.cameraPipHeadphonesMessage,
        StringRes.cameraPipHeadphonesDescription,
        IconRes.dialogIcon,
        StringRes.cameraPipHeadphonesPositive,
        StringRes.cameraDialogCancel,
    ),
}
