/*
 * Zero-argument callback that does nothing, with one shared companion instance.
 */
package com.fenriro.sdk.ve.flow

class NoOpAction3 : Function0<Unit> {

    override fun invoke() {
        // do nothing

    }

    companion object {
        val instance = NoOpAction3()
    }
}
