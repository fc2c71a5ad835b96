/*
 * Each call builds and returns a new TextColorPalette as the ColorProvider.
 */
package app.editor4

import app.textoverlay.TextColorPalette

fun create(): ColorProvider =
    TextColorPalette()
