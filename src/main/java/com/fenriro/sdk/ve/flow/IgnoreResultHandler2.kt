/*
 * Callback taking a Draft and doing nothing with it, reused through its companion instance.
 */
package com.fenriro.sdk.ve.flow

import app.draft2.Draft

class IgnoreResultHandler : Function1<Draft, Unit> {

    override fun invoke(draft: Draft) {
        handleResult(draft)
    }

    private fun handleResult(draft: Draft) {
        // do nothing
    }

    companion object {
        val instance = IgnoreResultHandler()
    }
}
