/*
 * One sticker's id, title, and preview and original image URLs.
 */
package app.editor3

data class Sticker(
    val id: String,
    val previewUrl: String,
    val originalUrl: String,
    val title: String,
)
