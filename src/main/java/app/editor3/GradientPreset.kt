/*
 * Lists the gradient choices, each a pair of start and end color resources taken from the aliased
 * shared color class.
 */
package app.editor3

import resources.R.color as ColorRes

internal enum class GradientPreset(
    @androidx.annotation.ColorRes val startColorRes: Int,
    @androidx.annotation.ColorRes val endColorRes: Int
) {
    ORANGE(ColorRes.orangeStart, ColorRes.orangeEnd),
    BLACK(ColorRes.blackStart, ColorRes.blackEnd),
    BLUE(ColorRes.blueStart, ColorRes.blueEnd),
    PURPLE(ColorRes.purpleStart, ColorRes.purpleEnd),
    PINK(ColorRes.pinkStart, ColorRes.pinkEnd),
    /**
     * WHITE uses the same resource for both ends, so its gradient has no change of color.
     */
    WHITE(ColorRes.white, ColorRes.white)
}
