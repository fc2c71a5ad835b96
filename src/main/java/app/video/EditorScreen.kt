/*
 * Lists the editor's screens. fromValue maps a name string back to its screen and uses CAMERA for
 * null or unknown input.
 */
package app.video

enum class EditorScreen {
    CAMERA,
    TRIMMER,
    GALLERY,
    DRAFTS,
    EDITOR,
    PIP;

    companion object {
        fun getDefault() : EditorScreen {
            return defaultScreen
        }

        fun fromValue(value: String?): EditorScreen {
            return values().firstOrNull { "$it" == value } ?: getDefault()
        }

        private val defaultScreen = CAMERA
    }
}
