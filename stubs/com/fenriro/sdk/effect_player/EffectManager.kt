// Stand-in for the AR engine's effect manager: it holds the current effect and reports its activation.
package com.fenriro.sdk.effect_player

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class EffectManager {
    private val listeners = CopyOnWriteArrayList<EffectActivatedListener>()
    private var current: Effect? = null
    var volume = 1f
        private set
    var width = 0
        private set
    var height = 0
        private set

    fun setEffectVolume(volume: Float) { this.volume = volume }
    fun setEffectSize(width: Int, height: Int) { this.width = width; this.height = height }
    fun addEffectActivatedListener(listener: EffectActivatedListener) { listeners.add(listener) }
    fun removeEffectActivatedListener(listener: EffectActivatedListener) { listeners.remove(listener) }
    fun current(): Effect? = current

    /** An effect's folder without its config is refused, as the engine refuses it: nothing is activated. */
    fun load(path: String): Effect? {
        current = path.takeIf { it.isNotEmpty() && File(it, "config.json").isFile }?.let(::Effect)
        current?.let { effect -> listeners.forEach { it.onEffectActivated(effect.url) } }
        return current
    }

    fun loadAsync(path: String): Effect? = load(path)
}
