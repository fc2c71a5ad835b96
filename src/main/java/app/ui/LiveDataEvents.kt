package app.ui

import androidx.lifecycle.k0_2

/**
 * Each call wraps a new Event, so every post can be handled once.
 */
fun k0_2<Event<Unit>>.postEvent() {
    q(Event(Unit))
}
