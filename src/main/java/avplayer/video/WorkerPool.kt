package avplayer.video

import app.video.export.DecoderWorker
import kotlin.concurrent.thread

/**
 * The workers that decode now, each on a thread of its own, at most [capacity] of them. Each is kept
 * under the id of the current worker it was put for; past the capacity, the worker used least
 * recently is paused (it then reports its stop) and leaves the pool.
 */
internal class WorkerPool<T : DecoderWorker>(private val capacity: Int) {
    private val keys = LinkedHashMap<T, Int>()

    fun put(key: Int, worker: T) {
        if (keys.remove(worker) == null) {
            thread(name = "DecoderWorker-${worker.id}") { worker.decode() }
        }
        keys[worker] = key
        trim()
    }

    /** Marks the workers put for [key], and the worker of that id, as the ones used last. */
    fun activate(key: Int) {
        keys.filter { (worker, owner) -> owner == key || worker.id == key }.forEach { (worker, owner) ->
            keys.remove(worker)
            keys[worker] = owner
        }
        trim()
    }

    fun activeIds(): Set<Int> = keys.keys.mapTo(HashSet()) { it.id }

    fun remove(worker: T) {
        keys.remove(worker)
        worker.pause()
    }

    fun clear() {
        keys.keys.forEach { it.pause() }
        keys.clear()
    }

    private fun trim() {
        while (keys.size > capacity) {
            remove(keys.keys.first())
        }
    }
}
