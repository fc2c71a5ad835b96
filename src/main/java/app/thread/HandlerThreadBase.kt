package app.thread

import android.os.Handler

/**
 * A [threading.HandlerThreadBase] with its hooks named as the render threads call them:
 * [createRenderer] makes the handler, [preRunInit] and [postRunClear] run on the thread before and
 * after its loop, [shutdown] ends the loop after the queued messages.
 */
abstract class HandlerThreadBase<H : Handler>(name: String) : threading.HandlerThreadBase<H>(name) {
    protected abstract fun createRenderer(): H

    protected open fun preRunInit() {}

    protected open fun postRunClear() {}

    final override fun createHandler(): H = createRenderer()

    final override fun onLooperPrepared() = preRunInit()

    final override fun onLooperStopped() = postRunClear()

    protected fun shutdown() = finish()

    /** Drops the messages still queued once the loop has ended. */
    protected fun completeRelease() {
        handler?.removeCallbacksAndMessages(null)
    }
}
