/*
 * Two roles a participant can take: author or watcher.
 */
package app.editor3

enum class ParticipantRole {
    AUTHOR,
    WATCHER,
}
