/*
 * Reports a feature flag that is always enabled.
 */
package app.media2

import app.draft2.FlagProvider

class EnabledFlag : FlagProvider {
    private val enabled = true

    override fun isEnabled(): Boolean = enabled
}
