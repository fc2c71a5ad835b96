package app.resetdialog

/**
 * A reset dialog's message, description, icon and the texts of its three buttons.
 */
interface Scaler {
    val messageResId: Int
    val descriptionResId: Int
    val iconResId: Int
    val startOverTextResId: Int
    val resetTextResId: Int
    val cancelTextResId: Int
}
