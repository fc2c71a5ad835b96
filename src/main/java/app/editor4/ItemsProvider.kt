/*
 * Supplies the typefaces offered for text on video.
 */
package app.editor4

import app.textoverlay.TextOnVideoTypeface

interface ItemsProvider {
    val items: List<TextOnVideoTypeface>
}
