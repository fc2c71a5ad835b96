package gallery

/**
 * A picker entry shown as an icon with a caption.
 */
interface EffectItem {
    val iconRes: Int
    val stringRes: Int
}
