package camera

import app.draft.findCameraFragment
import com.fenriro.sdk.ve.flow.VideoCreationActivity

/**
 * Returns the camera screen of the activity, if it shows one, to its idle state.
 */
fun resetCamera(activity: VideoCreationActivity) {
    activity.findCameraFragment()?.resetViewState()
}
