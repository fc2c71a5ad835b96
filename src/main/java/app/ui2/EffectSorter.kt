package app.ui2

import java.util.Stack

object EffectSorter {

    /**
     * Items whose key stands in order come first, in that order; the others follow in their
     * own order.
     */
    fun <T> sort(items: List<T>, order: List<String>, key: (T) -> String): List<T> {
        val rank = HashMap<String, Int>()
        order.forEachIndexed { index, name -> rank.putIfAbsent(name, index) }
        return items.sortedBy { rank[key(it)] ?: Int.MAX_VALUE }
    }

    fun <T> sortByNames(items: List<T>, names: List<String>, key: (T) -> String): List<T> = sort(items, names, key)

    fun <T> sortByOrder(items: List<T>, order: List<String>, key: (T) -> String): List<T> = sort(items, order, key)

    /**
     * Fills target with the items of source; source may be derived from target.
     */
    fun <T> replaceContent(target: MutableCollection<T>, source: Collection<T>) {
        val items = source.toList()
        target.clear()
        target.addAll(items)
    }

    fun <T> replaceContents(target: MutableCollection<T>, source: Collection<T>) = replaceContent(target, source)

    /**
     * The effects as a stack, the first one at the bottom.
     */
    fun <T> sort(effects: List<T>): Stack<T> = Stack<T>().apply { addAll(effects) }
}
