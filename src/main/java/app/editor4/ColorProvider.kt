/*
 * Palette contract: its colors, a fallback color, and resolution of a color resource for
 * foreground or background use.
 */
package app.editor4

import androidx.annotation.ColorRes

interface ColorProvider {
    val colorList: List<Int>
    val fallbackColor: Int
    fun resolveColor(@ColorRes colorRes: Int, isForForeground: Boolean): Int
}
