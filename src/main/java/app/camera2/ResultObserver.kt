/*
 * Reacts to a recording result event by clearing the recorded videos and then either finishing the
 * screen or refreshing its timeline and gallery thumbnails.
 */
package app.camera2

import androidx.lifecycle.Observer
import app.ui.Event

class ResultObserver<T>(
    private val owner: CameraFragment,
    private val finishOnResult: Boolean,
) : Observer<Event<T>?> {
    override fun onChanged(event: Event<T>?) {
        // Stops when the event is null or getContentIfNotHandled yields null, so no cleanup runs.
        event?.getContentIfNotHandled() ?: return
        // This first detaches every stop-event observer owned by the view lifecycle, so later
        // emissions do not reach this code.
        owner.viewModel.getStopEventLive().removeObservers(owner.getViewLifecycleOwner())
        owner.viewModel.getRecordedVideos().clear()
        if (finishOnResult) {
            owner.viewModel.clearTrack()
            owner.viewModel.restoreSession()
            owner.viewModel.loadGalleryThumbs()
            // Uses activity, which can be null; when the fragment is detached the back press is
            // skipped.
            owner.activity?.onBackPressed()
        } else {
            // Starting over empties the screen's timeline (segments, delete, Next) as well.
            owner.updateVideoDurations()
            owner.viewModel.loadGalleryThumbs()
        }
    }
}
