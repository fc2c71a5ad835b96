package app.camera2

/**
 * Where a photo is: idle, counting down, being captured or shown for preview.
 */
sealed class PhotoState {
    object Idle : PhotoState()
    object Timer : PhotoState()
    object Capturing : PhotoState()
    object Preview : PhotoState()
}
