package app.editor4

/**
 * The interface provides access to the
 * duration value of the video that is being edited.
 * */
fun interface DurationProvider {
    /**
     * A fun interface, so a lambda can supply the duration.
     */
    fun getDuration(): Long
}
