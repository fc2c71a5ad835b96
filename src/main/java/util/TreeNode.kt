package util

/**
 * A tree given by its root holder.
 */
class TreeNode<T>(val root: TreeNodeHolder<T>) {

    /**
     * The first holder of the value, searched depth first from the root.
     */
    fun find(category: T): TreeNodeHolder<T>? = root.find(category)

    class TreeNodeHolder<T>(val category: T) {
        private val childList = mutableListOf<TreeNodeHolder<T>>()

        val children: List<TreeNodeHolder<T>>
            get() = childList

        fun addChild(child: TreeNodeHolder<T>) {
            childList += child
        }

        internal fun find(value: T): TreeNodeHolder<T>? =
            if (category == value) this else childList.firstNotNullOfOrNull { it.find(value) }
    }
}
