package app.json

import app.editor3.StickerBundle
import java.io.File

/**
 * Loads a page of stickers for a search query, starting at the given offset.
 */
interface StickerLoader {
    suspend fun load(query: String, offset: Int): StickerBundle

    /**
     * Writes the high-resolution GIF of the sticker named [name] into [file]; fails with
     * PlayerError.
     */
    suspend fun load(file: File, name: String)
}
