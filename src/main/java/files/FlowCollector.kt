package files

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.Flow

object FlowCollector {

    fun <T> asObserver(flow: Flow<T>): LiveData<T> = flow.asLiveData()
}
