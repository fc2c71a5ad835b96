/*
 * Two selection modes: one item at a time or several.
 */
package app.timeline

enum class SelectionMode {
    SINGLE,
    MULTI
}
