package app.camera

/**
 * Where the AR handlers find the mask effects and the color filter effects.
 */
interface ArEffectsConfig {
    val maskEffectsPath: String?
    val colorFilterEffectsPath: String?
}
