/*
 * Mirrors the player's reported progress into a position LiveData, registering the listener once
 * at construction and releasing the player when the ViewModel is cleared.
 */
package audio.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.draft2.DurationFormatter2
import app.draft2.VideoPlayer

internal class TimelineViewModel(
    private val audioPlayer: VideoPlayer,
    private val durationFormatter: DurationFormatter2,
) : ViewModel() {

    /**
     * Holds 0 until the first progress callback arrives.
     */
    private val position = MutableLiveData(0.toLong())
    private val waveform = MutableLiveData<List<Float>>()

    init {
        audioPlayer.setOnProgressListener {
            position.value = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        audioPlayer.release()
    }

    companion object

}
