/*
 * Recomputes the states of the current action items when split availability changes, keeping the
 * same items.
 */
package app.picker.ui

import androidx.lifecycle.MutableLiveData
import app.draft2.CheckableData
import app.editor3.EditTool

internal class SplitAvailabilityHandler(
    private val liveData: MutableLiveData<List<CheckableData<EditTool>>>,
    private val viewModel: VideoTrimmerViewModel,
) : (Boolean) -> Unit {
    override fun invoke(isSplittable: Boolean) {
        // With no list yet, null is written back and no states are built.
        liveData.value = liveData.value?.let { currentItems ->
            viewModel.updateActionStates(
                actionItems = currentItems,
                isSplittable = isSplittable,
            )
        }
    }
}
