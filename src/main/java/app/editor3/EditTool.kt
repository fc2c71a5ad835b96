/*
 * Lists the editing tools, each pairing a drawable icon resource with a string label resource.
 */
package app.editor3

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import resources.R.drawable as AppResources
import resources.R.string as ShareStrings

/**
 * Both ids come from aliased resource classes, and the annotations let lint check that each
 * argument has the right resource type.
 */
enum class EditTool(@DrawableRes val iconResId: Int, @StringRes val nameResId: Int) {
    /**
     * Declaration order sets the ordinals and the order values() returns.
     */
    ROTATE(
        iconResId = AppResources.rotateIcon,            // Icon for rotation
        nameResId = ShareStrings.rotate
    ),
    SPLIT(
        iconResId = AppResources.splitIcon,            // Icon for split
        nameResId = ShareStrings.split
    ),
    TRIM(
        iconResId = AppResources.trimIcon,            // Icon for trim
        nameResId = ShareStrings.trim
    ),
    DELETE(
        iconResId = AppResources.deleteIcon,          // Icon for delete
        nameResId = ShareStrings.delete
    ),
    ADJUST_VOLUME(
        iconResId = AppResources.volumeIcon, // Icon for audio volume
        nameResId = ShareStrings.adjustVolume
    )
}
