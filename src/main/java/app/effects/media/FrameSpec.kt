package app.effects.media

/**
 * A confirmation dialog's message, description, icon and button texts.
 */
interface FrameSpec {
    val messageResId: Int
    val descriptionResId: Int
    val iconResId: Int
    val positiveTextResId: Int
    val negativeTextResId: Int
}
