package app.editor3

/**
 * The colour filter applied on the video, by its title.
 */
data class EditorColor(val title: String)
