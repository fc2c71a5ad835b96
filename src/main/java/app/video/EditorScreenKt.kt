/*
 * Adds a shorthand check for whether a screen is DRAFTS.
 */
package app.video

val EditorScreen.isDraftsScreen: Boolean get() = this == EditorScreen.DRAFTS
