package gallery

/**
 * A PiP layout entry shown as an icon with a caption.
 */
interface LayoutItem {
    val iconRes: Int
    val stringRes: Int
}
