package app.camera2

/**
 * What the camera records: video segments or a photo. It carries no payload.
 */
sealed class RecordMode {
    object Video : RecordMode()
    object Photo : RecordMode()
}
