package app.effects.media

/**
 * A frame's size, orientation, rotation and frame rate.
 */
interface FrameSpec {
    val width: Int
    val height: Int
    val orientation: Int
    val rotation: Int
    val frameRate: Int
}
