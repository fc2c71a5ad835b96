/*
 * No-argument adapter that calls the Boolean callback with false.
 */
package editor

internal class FalseValueCallback(private val callback: (Boolean) -> Unit) : Function0<Unit> {
    override fun invoke() {
        callback(false)
    }
}
