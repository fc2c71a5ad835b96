package pip

/**
 * Source of the picture-in-picture players the camera draws next to its own frames; the camera
 * SDK manager receives the shared instance.
 */
interface PipProvider
