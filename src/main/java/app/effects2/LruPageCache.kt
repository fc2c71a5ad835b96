/*
 * Wraps android.util.LruCache, which by default counts entries toward size. Each instance
 * registers itself with CacheRegistry so clearAll can evict it.
 */
package app.effects2

import android.util.LruCache

internal class LruPageCache<Key : Any, Value : Any>(size: Int) : CacheRegistry.Cache<Key, Value> {
    private val cache = LruCache<Key, Value>(size)
    init {
        CacheRegistry.register(this)
    }
    override fun clear() {
        cache.evictAll()
    }

    override fun put(key: Key, value: Value) {
        cache.put(key, value)
    }

    override fun get(key: Key): Value? {
        return cache.get(key)
    }
}
