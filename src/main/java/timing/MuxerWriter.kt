package timing

/**
 * Paces a trim's frames against its encoder: [beginFrame] waits until the video encoder has
 * drained since the last frame began, [syncFrame] until the audio given for the last frame has
 * been queued to the encoder or skipped with [skipAudio]. Each wait lasts at most [maxWaitMs].
 */
class MuxerWriter(private val maxWaitMs: Long = 100L) : EncoderCallback {
    private val lock = Object()
    private var drained = true
    private var audioPending = false

    fun beginFrame() {
        await { drained }
        synchronized(lock) { drained = false }
    }

    fun syncFrame() {
        await { !audioPending }
        synchronized(lock) { audioPending = true }
    }

    fun skipAudio() = signal { audioPending = false }

    override fun onFormatChanged() = Unit

    override fun onFrameQueued() = signal { audioPending = false }

    override fun onDrained() = signal { drained = true }

    private fun signal(change: () -> Unit) {
        synchronized(lock) {
            change()
            lock.notifyAll()
        }
    }

    private fun await(ready: () -> Boolean) {
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + maxWaitMs
            while (!ready()) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
            }
        }
    }
}
