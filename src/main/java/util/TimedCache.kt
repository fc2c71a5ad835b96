package util

import android.os.SystemClock

/**
 * Holds at most maxSize entries, dropping the least recently used first. An entry older than
 * timeoutMs reads as missing.
 */
class TimedCache<K, V>(private val maxSize: Int, private val timeoutMs: Long) {

    private val entries = object : LinkedHashMap<K, Pair<Long, V>>(maxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Pair<Long, V>>?) = size > maxSize
    }

    operator fun get(key: K): V? {
        val (storedAt, value) = entries[key] ?: return null
        if (SystemClock.elapsedRealtime() - storedAt > timeoutMs) {
            entries.remove(key)
            return null
        }
        return value
    }

    operator fun set(key: K, value: V) {
        entries[key] = SystemClock.elapsedRealtime() to value
    }
}
