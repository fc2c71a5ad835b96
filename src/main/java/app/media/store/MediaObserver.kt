package app.media.store

/**
 * Watches the device's media for changes between [register] and [unregister].
 */
interface MediaObserver {
    fun register()
    fun unregister()
}
