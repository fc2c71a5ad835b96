package files

import android.view.View
import android.view.WindowInsets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

object ViewExtensions {

    fun setInsetsListener(view: View, listener: (WindowInsets) -> Unit) = view.doOnApplyWindowInsets(listener)

    /**
     * Dispatches the insets to each view of the flow, on the calling thread.
     */
    fun emitInsets(views: Flow<View>, insets: WindowInsets) = runBlocking {
        views.collect { it.dispatchApplyWindowInsets(insets) }
    }
}
