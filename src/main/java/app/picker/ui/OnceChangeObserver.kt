package app.picker.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

// Removes itself on the first value that differs from the initial one.
internal class OnceChangeObserver(
    private val initialValue: Long?,
    private val valueChanged: Ref.BooleanRef,
    private val liveData: LiveData<Long?>,
    private val onValueChanged: () -> Unit,
) : Observer<Long?> {
    /**
     * Compares against the initial value, so repeats of that value, null included, never fire.
     */
    override fun onChanged(value: Long?) {
        if (value != initialValue) {
            // Set before removal so the paired timeout runnable sees the change and does nothing.
            valueChanged.element = true
            liveData.removeObserver(this)
            onValueChanged()
        }
    }
}
