/*
 * Kinds of recording. fromName matches constant names exactly and is case-sensitive; any other
 * name returns null.
 */
package app.effects.media

enum class RecordingType {
    CAMERA,
    GALLERY,
    SLIDESHOW,
    CAMERA_SLIDESHOW,
    PIP,

    ;

    companion object {
        fun fromName(name: String): RecordingType? = entries.firstOrNull { it.name == name }
    }
}
