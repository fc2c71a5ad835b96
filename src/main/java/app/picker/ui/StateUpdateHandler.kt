/*
 * Lets the view model handle new video data before publishing it, so observers only see data it
 * has processed.
 */
package app.picker.ui

import androidx.lifecycle.MutableLiveData
import app.picker.ui.VideoTrimmerViewModel.VideoData

internal class StateUpdateHandler(
    private val liveData: MutableLiveData<VideoData>,
    private val viewModel: VideoTrimmerViewModel,
) : (VideoData) -> Unit {
    override fun invoke(data: VideoData) {
        viewModel.onVideoDataChanged(data)
        liveData.value = data
    }
}
