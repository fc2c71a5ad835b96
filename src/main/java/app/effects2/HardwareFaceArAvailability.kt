/*
 * Face AR is available unless the tier is C0 or the API level is below 22. Unlike supportsFaceAR,
 * tier C1 counts as available.
 */
package app.effects2

class HardwareFaceArAvailability(
    private val hardwareClassProvider: HardwareClassProvider,
) : FaceArAvailability {

    override fun isAvailable(): Boolean {
        val notPerfC0 = hardwareClassProvider.getHardwareClass() != HardwareClass.PERF_C0_NOT_SUPPORTED
        val androidApiCompatible = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1
        val availability = notPerfC0 && androidApiCompatible

        return availability
    }
}
