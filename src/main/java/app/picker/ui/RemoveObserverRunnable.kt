/*
 * Detaches a OnceChangeObserver that never saw a change and calls the fallback.
 */
package app.picker.ui

import androidx.lifecycle.LiveData
import kotlin.jvm.internal.Ref

internal class RemoveObserverRunnable(
    private val valueChanged: Ref.BooleanRef,
    private val liveData: LiveData<Long?>,
    private val observer: OnceChangeObserver,
    private val onMissingChange: () -> Unit,
) : Runnable {
    override fun run() {
        // The observer sets this shared flag on a change, so this run then does nothing.
        if (!valueChanged.element) {
            liveData.removeObserver(observer)
            onMissingChange()
        }
    }
}
