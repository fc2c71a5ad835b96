/*
 * Uses the tier's optimal preset for preview, record, capture and stream alike. The tier is read
 * once at construction, so PERF_C3_MEDIUM gives HD everywhere.
 */
package app.effects2

internal class HardwareMediaResolutionProvider(
    private val hardwareClassProvider: HardwareClassProvider,
) : MediaResolutionProvider {

    private val hardwareClass = hardwareClassProvider.getHardwareClass()

    override val previewResolution: Resolution.Preset
        get() = hardwareClass.optimalResolution

    override val recordResolution: Resolution.Preset
        get() = hardwareClass.optimalResolution

    override val captureResolution: Resolution.Preset
        get() = hardwareClass.optimalResolution

    override val streamResolution: Resolution.Preset
        get() = hardwareClass.optimalResolution
}
