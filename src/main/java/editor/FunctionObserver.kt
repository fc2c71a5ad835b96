/*
 * LiveData observer that forwards each changed value to the wrapped function.
 */
package editor

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: Function1<T, Unit>) : Observer<T> {
    override fun onChanged(value: T) {
        function.invoke(value)
    }
}
