package app.render

/**
 * When the effect player renders a frame: always at once, asynchronously (with or without keeping
 * frames consistent), or at once only while tracking.
 */
enum class RenderMode {
    SYNCHRONOUS,
    ASYNCHRONOUS_CONSISTENT,
    ASYNCHRONOUS_INCONSISTENT,
    DEFAULT_SYNCHRONOUS_WHEN_TRACKING,
}
