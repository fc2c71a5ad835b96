/*
 * Wraps a Boolean callback so invoking it always reports false.
 */
package editor

internal class FalseResultCallback(private val callback: (Boolean) -> Unit) : Function0<Unit> {
    override fun invoke() {
        callback(false)
    }
}
