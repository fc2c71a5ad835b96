/*
 * A list of stickers together with an optional pagination result.
 */
package app.editor3

data class StickerBundle(
    val stickers: List<Sticker>,
    val pagination: PaginationResult?,
)
