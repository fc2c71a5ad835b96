package app.ui

/**
 * Used as a wrapper for data that is exposed via a Livedata that represents an event.
 */
open class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    fun markHandled() {
        hasBeenHandled = true
    }

    /**
     * Returns the content and prevents its use again.
     */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else {
        // Only the first call returns the content. A null content cannot be told apart from an
        // already handled event.
        hasBeenHandled = true
        content
    }

    /**
     * Returns the content, even if it's already been handled.
     */
    fun peekContent(): T = content
}
