package app.camera2

/**
 * Outcome of an export. It carries no payload, only success or failure.
 */
sealed class ExportState {
    object Success : ExportState()
    object Failure : ExportState()
}
