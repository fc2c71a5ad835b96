/*
 * Enumerates two editor modes: NORMAL and DRAFTS.
 */
package app.editor

enum class DraftMode{
    NORMAL, DRAFTS
}
