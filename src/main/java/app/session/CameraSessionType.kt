package app.session

/**
 * Whether the camera opens a new recording session or one restored from a draft.
 */
enum class CameraSessionType {
    NEW_SESSION,
    RESTORED_SESSION
}
