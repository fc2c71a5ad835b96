// Stand-in for the engine SDK's audio fade (fade-in and fade-out lengths in ms), and the names the code gives it.
package com.fenriro.sdk.core.effects

data class l_2(val fadeIn: Long, val fadeOut: Long) {
    val fadeInDurationMs: Long get() = fadeIn
    val fadeOutDurationMs: Long get() = fadeOut

    companion object c {
        /** No fade. */
        @JvmStatic
        fun a() = l_2(0, 0)
        @JvmStatic
        fun getInstance() = a()
        @JvmStatic
        fun createDefault() = a()
        @JvmStatic
        fun empty() = a()
    }
}

typealias l = l_2
typealias ExportManager = l_2
typealias FadeEffect = l_2
typealias FadeParams = l_2
