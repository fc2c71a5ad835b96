package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController

/**
 * Manages a [SavedStateRegistry] and connects it to the [RestarterOwner]'s [Lifecycle].
 *
 * You can get the instance of [Restarter] by calling [create].
 */
class Restarter private constructor(private val owner: RestarterOwner) {

    // Set once attach() has run
    private var restartPending = false

    private val controller = SavedStateRegistryController.create(owner)

    val savedStateRegistry: SavedStateRegistry = controller.savedStateRegistry

    fun attach() {
        val lifecycle = owner.lifecycle
        // Attaching is only allowed while the owner is still INITIALIZED; in any later state check
        // throws IllegalStateException.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        controller.performAttach()
        // Marks attach as done, so performRestore does not add a second Recreator or attach the
        // registry twice.
        restartPending = true
    }

    fun performRestore(savedState: Bundle?) {
        // A restore without an earlier attach() attaches first.
        if (!restartPending) {
            attach()
        }
        val lifecycle = owner.lifecycle
        // Restoring must happen before the owner reaches STARTED; from STARTED on, check throws.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        controller.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object Factory {
        /**
         * Creates a [Restarter] for the given `owner` and returns it.
         * @param owner an owner of this restarter
         */
        @JvmStatic
        fun create(owner: RestarterOwner): Restarter {
            return Restarter(owner)
        }
    }
}
