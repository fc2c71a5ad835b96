package app.camera.domain

/**
 * The recorded segments already fill the maximum duration.
 */
class MaxDurationReachedException : Exception("Max duration reached")
