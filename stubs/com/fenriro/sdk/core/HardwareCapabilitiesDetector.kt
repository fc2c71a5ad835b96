// Stand-in for the engine SDK's GPU classifier. Without its GPU table it tells only "no GL renderer" from "a GL renderer".
package com.fenriro.sdk.core

import app.effects2.HardwareClass

object HardwareCapabilitiesDetector {
    @JvmStatic
    fun getHardwareClass(renderer: String?): HardwareClass =
        if (renderer.isNullOrBlank()) HardwareClass.PERF_C0_NOT_SUPPORTED else HardwareClass.PERF_C3_MEDIUM
}
