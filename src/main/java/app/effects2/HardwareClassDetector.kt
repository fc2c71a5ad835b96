/*
 * Determines the device performance tier once at construction from the detected renderer and
 * caches it. getHardwareClass returns the cached value.
 */
package app.effects2

import com.fenriro.sdk.core.HardwareCapabilitiesDetector

class HardwareClassDetector : HardwareClassProvider {

    private var hardwareClass: HardwareClass

    init {
        val renderer = RendererDetectThread().startAndGetRenderer()
        hardwareClass = HardwareCapabilitiesDetector.getHardwareClass(renderer)
        android.util.Log.d("HardwareCapDetector", "Hardware.Class = $hardwareClass")
    }

    override fun getHardwareClass(): HardwareClass {
        return hardwareClass
    }
}
