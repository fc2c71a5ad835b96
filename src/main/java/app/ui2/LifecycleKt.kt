package app.ui2

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Does nothing if the view has no lifecycle owner attached, or the owner is below the given state.
 */
fun View.runWhenViewAtLeast(state: Lifecycle.State, block: () -> Unit) {
    val currentState = this.findViewTreeLifecycleOwner()?.lifecycle?.currentState ?: return
    if (currentState.isAtLeast(state)) {
        block()
    }
}

/**
 * Returns without running block if getView() is null or the lifecycle is below state.
 */
fun Fragment.runWhenFragmentAtLeast(state: Lifecycle.State, block: () -> Unit) {
    if (getView() == null || !getViewLifecycleOwner().lifecycle.currentState.isAtLeast(state)) return
    block()
}
