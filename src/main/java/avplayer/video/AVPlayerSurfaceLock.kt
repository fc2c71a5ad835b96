package avplayer.video

import com.fenriro.sdk.ve.media.h_2
import java.util.concurrent.Semaphore

/**
 * Holds the decoder before it renders the next frame into the worker's surface until the player
 * has presented or dropped the previous one. Unlocking a lock that is not taken does nothing.
 */
internal class AVPlayerSurfaceLock : h_2.a_2 {
    private val semaphore = Semaphore(1)

    override fun a() = Unit

    override fun b() = Unit

    override fun lock() = semaphore.acquire()

    @Synchronized
    override fun unlock() {
        if (semaphore.availablePermits() == 0) semaphore.release()
    }
}
