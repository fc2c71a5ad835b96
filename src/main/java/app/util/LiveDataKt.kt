package app.util

import android.os.Looper
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.ui.Event

fun <T> wrapMediator(mediator: MediatorLiveData<T>): MediatorLiveData<T> = mediator

/**
 * Posts a new event when called off the main thread.
 */
fun MutableLiveData<Event<Unit>>.trigger() {
    if (Looper.myLooper() == Looper.getMainLooper()) value = Event(Unit) else postValue(Event(Unit))
}
