// Stand-in for an effect loaded into the AR engine. There is no script engine: scripts are not run.
package com.fenriro.sdk.effect_player

class Effect(val url: String) {
    fun evalJs(code: String, callback: ((String) -> Unit)?) {}
    fun callJsMethod(method: String, params: String) {}
}
