/*
 * Enumerates the request modes that the media picker bundle carries.
 */
package app.effects.media

enum class GalleryMode {
    NORMAL,
    FEATURE_BACKGROUND,
    ADD_TO_TRIMMER,
    AUTOCUT
}
