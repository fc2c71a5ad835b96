package gallery

import app.media3.MediaItem

/**
 * A gallery thumbnail with its checked state; a locked one (the placeholder) ignores clicks while
 * checked.
 */
data class CheckableThumb(
    val mediaItem: MediaItem,
    val isChecked: Boolean,
    val isLocked: Boolean,
)
