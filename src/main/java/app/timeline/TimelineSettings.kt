package app.timeline

/**
 * The settings the editor's timeline is built with (the editors take it as their duration config).
 */
class TimelineSettings
