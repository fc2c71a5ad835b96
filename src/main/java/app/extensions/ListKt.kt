package app.extensions

/**
 * Replaces the contents of this list with those of source.
 */
fun <T> MutableList<T>.copyInto(source: List<T>) {
    clear()
    addAll(source)
}
