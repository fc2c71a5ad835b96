/*
 * Gates export with a one-permit semaphore: lock() blocks until the previous unlock(); a() and b()
 * do nothing.
 */
package app.export

import com.fenriro.sdk.ve.media.h_2
import java.util.concurrent.Semaphore

class ExportLock : h_2.a_2 {
    private val semaphore = Semaphore(1)

    override fun a() = Unit

    override fun b() = Unit

    override fun lock() = semaphore.acquire()

    override fun unlock() = semaphore.release()
}
