package app.restarter

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * A [LifecycleOwner] that also provides a [SavedStateRegistry].
 */
interface RestarterOwner : SavedStateRegistryOwner {

    /**
     * Registry the owner exposes for saving and restoring state.
     */
    override val savedStateRegistry: SavedStateRegistry
}
