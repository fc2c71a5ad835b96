package app.ui

/**
 * Singleton object for managing global animation settings
 */
object AnimationSettings {
    /**
     * Writable only inside this object, so it stays NORMAL (500 ms) unless changed here.
     */
    var defaultDuration: AnimationDuration = AnimationDuration.NORMAL
        private set
}
