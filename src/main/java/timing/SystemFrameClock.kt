package timing

/**
 * Paces an offline encode: beginFrame waits, at most [maxWaitMs], until the encoder has drained
 * since the last frame ended, so no frame is drawn into an encoder that is still behind.
 */
class SystemFrameClock(private val maxWaitMs: Long = 100L) : EncoderCallback {
    private val lock = Object()
    private var framesEnded = 0L
    private var framesDrained = 0L

    fun beginFrame() {
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + maxWaitMs
            while (framesDrained < framesEnded) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                lock.wait(left)
            }
        }
    }

    fun endFrame() {
        synchronized(lock) { framesEnded++ }
    }

    override fun onFormatChanged() = Unit

    override fun onFrameQueued() = Unit

    override fun onDrained() {
        synchronized(lock) {
            framesDrained = framesEnded
            lock.notifyAll()
        }
    }
}
