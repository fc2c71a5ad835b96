package editor

import androidx.lifecycle.Observer

internal class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // Forwards each LiveData value, including null, straight to the wrapped function.
        function.invoke(value)
    }
}
