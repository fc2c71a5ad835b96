/*
 * Invoking it always calls the wrapped callback with false.
 */
package editor

class DismissCallbackLambda(private val callback: (Boolean) -> Unit) : Function0<Unit> {
    override fun invoke() {
        callback(false)
    }
}
