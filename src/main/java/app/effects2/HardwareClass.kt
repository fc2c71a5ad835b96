/*
 * Maps each performance tier to its optimal resolution preset and effects level. C0 and C1 both
 * get no mask, and C3 and C4 share medium effects.
 */
package app.effects2

enum class HardwareClass(val optimalResolution: Resolution.Preset, val effectsClass: EffectsClass) {
    PERF_C0_NOT_SUPPORTED(Resolution.Preset.VGA360, EffectsClass.EFFECTS_L0_NO_MASK),
    PERF_C1_LOWEST(Resolution.Preset.VGA360, EffectsClass.EFFECTS_L0_NO_MASK),
    PERF_C2_LOW(Resolution.Preset.VGA360, EffectsClass.EFFECTS_L1_LOW),
    PERF_C3_MEDIUM(Resolution.Preset.HD, EffectsClass.EFFECTS_L2_MEDIUM),
    PERF_C4_HIGH(Resolution.Preset.FHD, EffectsClass.EFFECTS_L2_MEDIUM),
    PERF_C5_HIGHEST(Resolution.Preset.FHD, EffectsClass.EFFECTS_L3_HIGH)
}
