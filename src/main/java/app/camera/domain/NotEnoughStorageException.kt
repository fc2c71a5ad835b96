package app.camera.domain

/**
 * Free storage is too small for what is about to be recorded.
 */
class NotEnoughStorageException : Exception("Not enough storage")
