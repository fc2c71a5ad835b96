package app.draft2

/**
 * Source of the camera's AR configuration.
 */
interface ArConfigSource

typealias CameraEffectsRepository = ArConfigSource
