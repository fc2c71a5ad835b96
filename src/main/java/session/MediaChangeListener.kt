package session

/** Told when the device's media store changes. */
interface MediaChangeListener {
    fun onMediaChanged()
}
