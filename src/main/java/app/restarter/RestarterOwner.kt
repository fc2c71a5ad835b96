package app.restarter

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A [LifecycleOwner] that also provides a [SavedStateRegistry].
 */
interface RestarterOwner : LifecycleOwner {

    /**
     * Registry the owner exposes for saving and restoring state.
     */
    val savedStateRegistry: SavedStateRegistry
}
