package pip.params

/**
 * The source a picture-in-picture item draws.
 */
enum class Scaler {
    CAMERA,
    EXTRA,
}
