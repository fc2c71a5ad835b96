/*
 * Turns each video data update into a checkable list of its ranges, checking only the one at the
 * view model's selected index.
 */
package app.picker.ui

import androidx.lifecycle.MutableLiveData
import app.draft2.CheckableData
import app.picker.ui.VideoTrimmerViewModel.VideoData
import app.video.VideoRecordRange

internal class ItemSelectionMapper(
    private val liveData: MutableLiveData<List<CheckableData<VideoRecordRange>>>,
    private val viewModel: VideoTrimmerViewModel,
) : (VideoData) -> Unit {
    override fun invoke(videoData: VideoData) {
        // If selectedIndex is outside the list, no item ends up checked.
        liveData.value = videoData.ranges.mapIndexed { index, item ->
            CheckableData(
                data = item,
                checked = index == viewModel.selectedIndex,
            )
        }
    }
}
