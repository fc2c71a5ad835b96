package app.util

/**
 * The latest actions, oldest first; adding beyond maxSize drops the oldest.
 */
class ActionHistory<T>(
    private val maxSize: Int,
    private val items: MutableList<T> = mutableListOf()
) : List<T> by items {

    fun add(item: T) {
        items.add(item)
        if (items.size > maxSize) items.removeAt(0)
    }

    fun removeLast(): T = items.removeAt(items.lastIndex)
}
