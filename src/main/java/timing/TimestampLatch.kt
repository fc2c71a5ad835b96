/*
 * Passes one timestamp between threads, with zero meaning unset. awaitTimestamp records its
 * argument as waitingSince, for hasWaiterAtOrBefore to read, then blocks until setTimestamp stores
 * a nonzero value and returns that value; once one is set, it returns its own argument.
 */
package timing

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TimestampLatch {
    @Volatile
    private var timestamp = 0L
    @Volatile
    private var waitingSince = 0L

    private val lock = ReentrantLock()
    private val ready = lock.newCondition()

    fun awaitTimestamp(timestampNs: Long) =
        if (timestamp == 0L) {
            waitingSince = timestampNs
            lock.withLock {
                // The loop rechecks under the lock, so a signal sent before await or a spurious
                // wakeup is harmless.
                while (timestamp == 0L) ready.await()
                timestamp
            }
        } else {
            timestampNs
        }

    fun hasWaiterAtOrBefore(timestampNs: Long) =
        waitingSince != 0L && waitingSince <= timestampNs

    fun setTimestamp(newTimestamp: Long) {
        timestamp = newTimestamp
        lock.withLock {
            ready.signal()
        }
    }
}
