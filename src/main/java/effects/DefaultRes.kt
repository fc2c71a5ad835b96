/*
 * Fallback effect resources; the name and string values share one string, and the icon and
 * drawable values share one drawable.
 */
package effects

val DefaultNameRes = R.string.effect_default_name
val DefaultStringRes = R.string.effect_default_name
val DefaultIconRes = R.drawable.ic_effect_default
val DefaultDrawableRes = R.drawable.ic_effect_default
val DefaultColorRes = R.color.effect_default_color
