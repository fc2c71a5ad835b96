/*
 * Resets the action list to a non-splittable set when the observed range becomes null.
 */
package app.picker.ui

import androidx.lifecycle.MutableLiveData
import app.draft2.CheckableData
import app.editor3.EditTool
import app.video.VideoRecordRange

internal class NullTrackListHandler(
    private val liveData: MutableLiveData<List<CheckableData<EditTool>>>,
    private val viewModel: VideoTrimmerViewModel,
) : (VideoRecordRange?) -> Unit {
    override fun invoke(range: VideoRecordRange?) {
        // A non-null range leaves the list untouched; only a cleared range rebuilds it.
        if (range == null) {
            liveData.value = viewModel.buildActionItems(isSplittable = false)
        }
    }
}
