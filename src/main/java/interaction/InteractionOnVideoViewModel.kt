/*
 * Turns typed interest queries into an observable result, waiting taskDelayMs before each lookup
 * so that rapid typing triggers only the last query. Each new non-empty query cancels the pending
 * job, and results are published on the main thread through queryResult.
 */
package interaction

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.editor4.TrackVolumeViewModel
import app.json.QueryProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InteractionOnVideoViewModel(
    private val interestLoader: QueryProvider,
    private val taskDelayMs: Long,
) : TrackVolumeViewModel() {

    private var loadJob: Job? = null
    val queryResult = MutableLiveData<InterestsResult>()

    /**
     * Null or empty queries return at once and leave any pending job running. Example with a 300
     * ms delay: queries at 0 and 200 ms publish only the second result, at about 500 ms.
     */
    fun processQuery(query: String?) {
        if (!query.isNullOrEmpty()) {
            // A newer query replaces the pending one.
            loadJob?.cancel()
            loadJob = viewModelScope.launch(Dispatchers.Main) {
                delay(taskDelayMs)
                // Setting value directly is allowed because the coroutine runs on
                // Dispatchers.Main.
                queryResult.value = interestLoader.provide(query)
            }
        }
    }
}
