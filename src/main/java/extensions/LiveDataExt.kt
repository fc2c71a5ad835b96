package extensions

import androidx.lifecycle.LiveData

/**
 * The same data, typed as read-only LiveData.
 */
fun <T> LiveData<T>.asObservable(): LiveData<T> = this
