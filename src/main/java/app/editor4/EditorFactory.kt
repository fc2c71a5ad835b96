/*
 * Builds a ColorPresetProvider and returns it as a TrackListProvider, imported here as
 * SlideSource.
 */
package app.editor4

import app.editor3.ColorPresetProvider
import app.editor4.TrackListProvider as SlideSource

fun createEffectEditor(): SlideSource =
    ColorPresetProvider()
