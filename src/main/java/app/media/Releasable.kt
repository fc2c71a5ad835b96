package app.media

/**
 * fun interface, so a lambda can implement it.
 */
fun interface Releasable {
    /**
     * Releases held resources.
     */
    fun release()
}
