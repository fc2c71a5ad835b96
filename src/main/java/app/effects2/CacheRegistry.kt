/*
 * Creates LRU caches that register themselves when constructed; clearAll evicts every registered
 * cache under the registry lock.
 */
package app.effects2

object CacheRegistry {
    interface Cache<Key, Value> {
        fun clear()
        fun put(key: Key, value: Value)
        operator fun get(key: Key): Value?
    }

    /**
     * Guarded by the object monitor. Entries are never removed.
     */
    private val caches: MutableSet<Cache<*, *>> = mutableSetOf()

    fun <Key : Any, Value : Any> createCache(size: Int): Cache<Key, Value> = LruPageCache(size)

    fun clearAll() {
        synchronized(this) {
            caches.iterator().forEach(Cache<*, *>::clear)
        }
    }

    fun register(element: Cache<*, *>) {
        synchronized(this) {
            caches += element
        }
    }
}
