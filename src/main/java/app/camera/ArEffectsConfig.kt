package app.camera

/**
 * Where the AR handlers find the mask effects and the color filter effects, and the beauty mask's
 * name.
 */
interface ArEffectsConfig {
    val maskEffectsPath: String?
    val colorFilterEffectsPath: String?
    val beautyMaskName: String?
}
