/*
 * Sets a fresh, unhandled Event synchronously, so it must run on the main thread.
 */
package app.ui

import androidx.lifecycle.MutableLiveData

fun MutableLiveData<Event<Unit>>.postEvent() {
    setValue(Event(Unit))
}
