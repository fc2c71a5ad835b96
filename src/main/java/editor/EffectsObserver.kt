/*
 * Handles one effect list: it detaches itself, records titles in comparator order, and routes each
 * list the handler then emits into the player status, sorted by those titles.
 */
package editor

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.fenriro.sdk.core.effects.g_2 as Effect
import kotlin.jvm.internal.Ref

class EffectsObserver(private val data: LiveData<List<Effect>>, private val viewModel: EditorViewModel) : Observer<List<Effect>> {
    override fun onChanged(value: List<Effect>) {
        // Only the first emission fixes the order used for later updates
        data.removeObserver(this)
        val names = value.sortedWith(EffectOrderComparator()).map { it.title() }
        // Starts true and is shared with the updater, which clears it.
        val isFirst = Ref.BooleanRef()
        isFirst.element = true
        viewModel.playerStatus.addSource(viewModel.arEffectHandler.effectItems, FunctionObserver(EffectListUpdater(viewModel, names, isFirst)))
    }
}
