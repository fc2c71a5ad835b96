// Stand-in for the engine SDK's AR effect info: what a loaded effect uses and how long it may record.
package com.fenriro.sdk.core.effects

data class b_2(
    val url: String = "",
    val usesBgSeparation: Boolean = false,
    val isTrimmable: Boolean = false,
    val usesAudio: Boolean = false,
    val recordDurationMs: Long = 0
) {
    fun isEnabled(): Boolean = recordDurationMs > 0
    fun stopTime(): Long = recordDurationMs
}
