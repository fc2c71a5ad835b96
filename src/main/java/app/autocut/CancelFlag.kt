/*
 * Volatile flag, true until disable; enabledProvider's lambda reads its current value on each
 * call.
 */
package app.autocut

class CancelFlag {
    @Volatile
    private var enabled: Boolean = true

    val enabledProvider: () -> Boolean
        get() = {
            enabled
        }

    fun disable() {
        enabled = false
    }
}
