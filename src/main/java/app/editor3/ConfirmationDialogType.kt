/*
 * Lists the confirmation dialogs as enum constants, each fixing string and drawable resource ids
 * for message, description, icon and positive and negative button text. The ids are exposed
 * through the FrameSpec properties that the constructor parameters override. Constants hold only
 * these ids and no behavior.
 */
package app.editor3

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.effects.media.FrameSpec
import resources.R.drawable as IconRes
import resources.R.string as ShareStrings

/**
 * Each parameter overrides a FrameSpec property, so all five ids are fixed per constant at compile
 * time.
 */
enum class ConfirmationDialogType(
    @StringRes override val messageResId: Int,
    @StringRes override val descriptionResId: Int,
    @DrawableRes override val iconResId: Int,
    @StringRes override val positiveTextResId: Int,
    @StringRes override val negativeTextResId: Int
) : FrameSpec {
    /**
     * The first six constants each use their own resources for all five fields, including a
     * dedicated icon.
     */
    RESET_ALL(
        messageResId = ShareStrings.resetAllMessage,
        descriptionResId = ShareStrings.resetAllDescription,
        iconResId = IconRes.resetAllIcon,
        positiveTextResId = ShareStrings.resetAllPositive,
        negativeTextResId = ShareStrings.resetAllNegative
    ),
    RESET_EFFECTS(
        messageResId = ShareStrings.resetEffectsMessage,
        descriptionResId = ShareStrings.resetEffectsDescription,
        iconResId = IconRes.resetEffectsIcon,
        positiveTextResId = ShareStrings.resetEffectsPositive,
        negativeTextResId = ShareStrings.resetEffectsNegative
    ),
    RESET_SINGLE_VIDEO(
        messageResId = ShareStrings.resetSingleVideoMessage,
        descriptionResId = ShareStrings.resetSingleVideoDescription,
        iconResId = IconRes.resetSingleVideoIcon,
        positiveTextResId = ShareStrings.resetSingleVideoPositive,
        negativeTextResId = ShareStrings.resetSingleVideoNegative
    ),
    ADJUST_CLIPS(
        messageResId = ShareStrings.adjustClipsMessage,
        descriptionResId = ShareStrings.adjustClipsDescription,
        iconResId = IconRes.adjustClipsIcon,
        positiveTextResId = ShareStrings.adjustClipsPositive,
        negativeTextResId = ShareStrings.adjustClipsNegative
    ),
    IMPORT_FAILED(
        messageResId = ShareStrings.importFailedMessage,
        descriptionResId = ShareStrings.importFailedDescription,
        iconResId = IconRes.importFailedIcon,
        positiveTextResId = ShareStrings.importFailedPositive,
        negativeTextResId = ShareStrings.importFailedNegative
    ),
    EXPORT_INTERRUPTED(
        messageResId = ShareStrings.exportInterruptedMessage,
        descriptionResId = ShareStrings.exportInterruptedDescription,
        iconResId = IconRes.exportInterruptedIcon,
        positiveTextResId = ShareStrings.exportInterruptedPositive,
        negativeTextResId = ShareStrings.exportInterruptedNegative
    ),
    /**
     * DISCARD_AUTO_CUT and TRY_AGAIN_AUTO_CUT share the generic dialog icon, autoCutDescription
     * and autoCutNegative, so editing those resources changes both dialogs.
     */
    DISCARD_AUTO_CUT(
        messageResId = ShareStrings.discardAutoCutMessage,
        descriptionResId = ShareStrings.autoCutDescription,
        iconResId = IconRes.dialogIcon,
        positiveTextResId = ShareStrings.discardAutoCutPositive,
        negativeTextResId = ShareStrings.autoCutNegative
    ),
    /**
     * Differs from DISCARD_AUTO_CUT only in message and positive button text.
     */
    TRY_AGAIN_AUTO_CUT(
        messageResId = ShareStrings.tryAgainAutoCutMessage,
        descriptionResId = ShareStrings.autoCutDescription,
        iconResId = IconRes.dialogIcon,
        positiveTextResId = ShareStrings.tryAgainAutoCutPositive,
        negativeTextResId = ShareStrings.autoCutNegative
    ),
    /**
     * Its negative button uses importFailedNegative, the same string as IMPORT_FAILED, so editing
     * that resource changes both dialogs.
     */
    CREATE_NEW_CAPTIONS(
        messageResId = ShareStrings.createNewCaptionsMessage,
        descriptionResId = ShareStrings.createNewCaptionsDescription,
        iconResId = IconRes.dialogIcon,
        positiveTextResId = ShareStrings.createNewCaptionsPositive,
        negativeTextResId = ShareStrings.importFailedNegative
    ),
    /**
     * DISCARD_CAPTIONS and DELETE_ALL_CAPTIONS share captionsDescription and captionsNegative and
     * differ in message and positive text.
     */
    DISCARD_CAPTIONS(
        messageResId = ShareStrings.discardCaptionsMessage,
        descriptionResId = ShareStrings.captionsDescription,
        iconResId = IconRes.dialogIcon,
        positiveTextResId = ShareStrings.discardCaptionsPositive,
        negativeTextResId = ShareStrings.captionsNegative
    ),
    DELETE_ALL_CAPTIONS(
        messageResId = ShareStrings.deleteAllCaptionsMessage,
        descriptionResId = ShareStrings.captionsDescription,
        iconResId = IconRes.dialogIcon,
        positiveTextResId = ShareStrings.deleteAllCaptionsPositive,
        negativeTextResId = ShareStrings.captionsNegative
    ),
    /**
     * The semicolon ends the constant list; no members follow.
     */
    ;
}
