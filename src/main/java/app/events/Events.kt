package app.events

/**
 * The editor's events for the host; the default set has no listeners.
 */
interface Events

fun defaultEvents(): Events = object : Events {}
