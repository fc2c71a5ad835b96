package app.effects2

/**
 * Effect capability levels. The trailing notes list the HardwareClass values mapped to each level.
 */
enum class EffectsClass {
    EFFECTS_L0_NO_MASK,  // PERF_C0_NOT_SUPPORTED, PERF_C1_LOWEST
    EFFECTS_L1_LOW,  // PERF_C2_LOW
    EFFECTS_L2_MEDIUM,  // PERF_C3_MEDIUM, PERF_C4_HIGH
    EFFECTS_L3_HIGH  // PERF_C5_HIGHEST
}
