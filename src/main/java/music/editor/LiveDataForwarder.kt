/*
 * Callback object that copies each MusicTrimmerData it receives into the given MutableLiveData.
 */
package music.editor

import androidx.lifecycle.MutableLiveData
import app.timeline2.MusicTrimmerData

internal class LiveDataForwarder(
    private val sink: MutableLiveData<MusicTrimmerData>
) : (MusicTrimmerData) -> Unit {
    override fun invoke(data: MusicTrimmerData) {
        // Assigning value uses setValue, which LiveData allows only on the main thread.
        sink.value = data
    }
}
