/*
 * Adapts TextColor to the editor's ColorProvider, exposing palette resource ids and resolving a
 * paired background color.
 */
package app.textoverlay

import app.editor4.ColorProvider

internal class TextColorPalette : ColorProvider {

    private val paletteColors: List<Int> = TextColor.getValues().map { it.colorRes }
    private val defaultColorRes: Int = TextColor.getDefault().colorRes

    override val colorList: List<Int>
        get() = paletteColors

    override val fallbackColor: Int
        get() = defaultColorRes


    override fun resolveColor(colorRes: Int, isForForeground: Boolean): Int {
        // An unknown id falls back to WHITE first, so it resolves to TRANSPARENT or BLACK.
        return TextColor.findByColorRes(colorRes, TextColor.getDefault()).getContrastColor(isForForeground).colorRes
    }
}
