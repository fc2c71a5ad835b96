/*
 * Each constant bundles the resource ids of one confirmation dialog, exposed through FrameSpec:
 * message, description, icon, positive button text and negative button text.
 */
package app.effects.media

import app.ui.R.drawable as IconResIds
import app.ui.R.string as StringResIds

/**
 * Configuration for modal confirmation dialogs.
 */
enum class ConfirmDialogAction(
    override val messageResId: Int,
    override val descriptionResId: Int,
    override val iconResId: Int,
    override val positiveTextResId: Int,
    override val negativeTextResId: Int,
) : FrameSpec {
    /**
     * Arguments follow the constructor order of message, description, icon, positive, negative;
     * swapping two ids still compiles because all are Int.
     */
    REMOVE(
        StringResIds.removeMessage,
        StringResIds.removeDescription,
        IconResIds.remove,
        StringResIds.removePositiveText,
        StringResIds.removeNegativeText,
    ),
    SAVE(
        StringResIds.saveMessage,
        StringResIds.saveDescription,
        IconResIds.save,
        StringResIds.savePositiveText,
        StringResIds.saveNegativeText,
    ),
    UPDATE(
        StringResIds.updateMessage,
        StringResIds.updateDescription,
        IconResIds.update,
        StringResIds.updatePositiveText,
        StringResIds.updateNegativeText,
    ),
    RESTORE(
        StringResIds.restoreMessage,
        StringResIds.restoreDescription,
        IconResIds.restore,
        StringResIds.restorePositiveText,
        StringResIds.restoreNegativeText,
    );
}
