// Stand-in for the engine SDK's effect processor (AutoCut): turns effect parameters into effect paths.
package com.fenriro.sdk.core.effects

interface v_2 {
    suspend fun a(params: u_2, shouldContinueProcessing: () -> Boolean): List<String>?
}
