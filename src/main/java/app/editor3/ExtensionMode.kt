package app.editor3

/**
 * Chooses between the editor UI with extension elements and without them.
 */
enum class ExtensionMode {
    /**
     * Editor extended UI
     */
    EXTENDED,

    /**
     * Editor solid UI - without extension elements
     */
    NONE
}
