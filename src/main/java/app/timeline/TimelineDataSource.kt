package app.timeline

import app.json.EditorConfig
import stickers.StickerKeyProvider

/**
 * What the editor's timeline is made from: the editor config, the timeline settings and the
 * sticker keys.
 */
class TimelineDataSource(
    val editorConfig: EditorConfig,
    val settings: TimelineSettings,
    val keyProvider: StickerKeyProvider
)

object TimelineDataFactory {
    fun create(
        editorConfig: EditorConfig,
        settings: TimelineSettings,
        keyProvider: StickerKeyProvider
    ): TimelineDataSource = TimelineDataSource(editorConfig, settings, keyProvider)
}
