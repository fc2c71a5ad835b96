package app.media2

import session.EnabledProvider

class EnabledFlag : EnabledProvider {
    /**
     * Fixed value, so this provider always reports enabled.
     */
    private val enabled = true

    override fun isEnabled(): Boolean = enabled
}
