/*
 * Factory callback producing a fresh DebouncedClickGuard on every invoke; the companion keeps one
 * shared factory.
 */
package com.fenriro.sdk.ve.flow

import app.effects.media.DebouncedClickGuard

class StateFactory : Function0<DebouncedClickGuard> {

    override fun invoke(): DebouncedClickGuard {
        return DebouncedClickGuard()
    }

    companion object {
        val instance = StateFactory()
    }
}
