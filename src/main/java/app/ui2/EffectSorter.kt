package app.ui2

import java.util.Stack

/**
 * Orders effect lists for display and fills the player's effect lists in place.
 */
object EffectSorter {

    /**
     * Items whose key stands in [order] come first, in that order; the rest follow in their
     * original order.
     */
    fun <T> sort(items: List<T>, order: List<String>, key: (T) -> String): List<T> {
        val positions = order.withIndex().associate { it.value to it.index }
        return items.sortedBy { positions[key(it)] ?: Int.MAX_VALUE }
    }

    fun <T> sortByOrder(items: List<T>, order: List<String>, key: (T) -> String): List<T> =
        sort(items, order, key)

    fun <T> sortByNames(items: List<T>, names: List<String>, key: (T) -> String): List<T> =
        sort(items, names, key)

    /**
     * The effects as a stack, the first one at the bottom.
     */
    fun <T> sort(effects: List<T>): Stack<T> = Stack<T>().apply { addAll(effects) }

    fun <T> replaceContent(target: MutableList<T>, content: List<T>) {
        target.clear()
        target.addAll(content)
    }

    fun <T> replaceContents(target: MutableList<T>, content: List<T>) = replaceContent(target, content)
}
