package app.json

import app.editor3.StickerBundle

/**
 * Loads a page of stickers for a search query, starting at the given offset.
 */
interface StickerLoader {
    suspend fun load(query: String, offset: Int): StickerBundle
}
