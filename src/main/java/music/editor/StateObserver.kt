/*
 * Pushes every view state it is invoked with straight into the live data, unchanged.
 */
package music.editor

import androidx.lifecycle.MutableLiveData

/**
 * Forwards each [MusicEditorViewModel.ViewState] to the live data
 */
internal class StateObserver(
    private val liveData: MutableLiveData<MusicEditorViewModel.ViewState>
) : Function1<MusicEditorViewModel.ViewState, Unit> {

    override fun invoke(viewState: MusicEditorViewModel.ViewState) {
        // LiveData.setValue must run on the main thread.
        liveData.setValue(viewState)
    }

}
