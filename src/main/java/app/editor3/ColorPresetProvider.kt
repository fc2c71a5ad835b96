/*
 * Builds one InteractionAppearanceParams per GradientPreset, in enum order, as the items of a
 * track list.
 */
package app.editor3

import app.editor4.TrackListProvider
import interaction.BackgroundType as BgType
import interaction.InteractionAppearanceParams
import resources.R.color as ColorRes

internal class ColorPresetProvider : TrackListProvider {
    override fun getItems(): List<InteractionAppearanceParams> {
        return GradientPreset.values().map { preset ->
            when (preset) {
                // WHITE gets a solid white background with its own white icon, accent and shadow
                // colors.
                GradientPreset.WHITE -> {
                    InteractionAppearanceParams(
                        bgType = BgType.Solid(ColorRes.whiteBackground),
                        hintTextColor = ColorRes.whiteIconColor,
                        textColor = ColorRes.whiteAccentColor,
                        answerBgColor = ColorRes.whiteShadowColor
                    )
                }
                else -> {
                    // Every other preset gets a gradient from its start to end color, shared
                    // gradient icon and shadow colors, and white text.
                    InteractionAppearanceParams(
                        bgType = BgType.Gradient(preset.startColorRes, preset.endColorRes),
                        hintTextColor = ColorRes.gradientIconColor,
                        textColor = ColorRes.whiteBackground,
                        answerBgColor = ColorRes.gradientShadowColor
                    )
                }
            }
        }
    }
}
