package app.camera2

/**
 * Screen loading states. Empty is kept apart from Error, so having no content is not a failure.
 */
sealed class ScreenState {
    object Idle : ScreenState()
    object Loading : ScreenState()
    object Empty : ScreenState()
    object Ready : ScreenState()
    object Error : ScreenState()
}
