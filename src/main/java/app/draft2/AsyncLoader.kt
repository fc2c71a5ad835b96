/*
 * Adds prepare, start and cancel calls to ViewFactory, with prepare taking an AnimatorCallback.
 */
package app.draft2

import app.ui.AnimatorCallback

interface AsyncLoader: ViewFactory {
    fun prepare(cb: AnimatorCallback)
    fun start()
    fun cancel()
}
