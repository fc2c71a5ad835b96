// Stand-in for the AR engine's effect inspector: what an effect uses, as its config.json says
// (usesBgSeparation); without the engine nothing else is known to be used by an effect.
package com.fenriro.sdk.effect_player

import java.io.File
import org.json.JSONObject

object a_2 {
    @JvmStatic
    fun a(path: String): EffectInfo {
        val config = File(path, "config.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        return EffectInfo(path, usesBgSeparation = config?.optBoolean("usesBgSeparation") == true, usesTouches = false)
    }

    class EffectInfo(val url: String, val usesBgSeparation: Boolean, val usesTouches: Boolean)
}
