/*
 * Adapts a Boolean callback into a no-argument one passing false.
 */
package editor

internal class FalseCallback(private val callback: (Boolean) -> Unit) : Function0<Unit> {
    override fun invoke() {
        callback(false)
    }
}
