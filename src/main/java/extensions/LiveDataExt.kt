package extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner

/**
 * The same data, typed as read-only LiveData.
 */
fun <T> LiveData<T>.asObservable(): LiveData<T> = this

/**
 * Observes only the non-null values.
 */
fun <T> LiveData<T>.observeValue(owner: LifecycleOwner, block: (T) -> Unit) =
    observe(owner) { value -> if (value != null) block(value) }
