/*
 * True when the current draft in the state flow has a parent draft.
 */
package app.draft2

fun DraftManager.hasParent(): Boolean = current.value.parent != null
