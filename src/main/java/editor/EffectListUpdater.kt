/*
 * Publishes each effect list to the player status, ordered by the given names and tagged with the
 * shared flag.
 */
package editor

import com.fenriro.sdk.core.effects.g_2 as Effect
import app.editor4.EffectsData
import app.ui2.EffectSorter
import kotlin.jvm.internal.Ref

class EffectListUpdater(private val viewModel: EditorViewModel, private val names: List<String>, private val isFirst: Ref.BooleanRef) : Function1<List<Effect>, Unit> {
    override fun invoke(list: List<Effect>) {
        viewModel.playerStatus.value = EffectsData(EffectSorter.sortByNames(list, names, EffectNameSelector), isFirst.element)
        // Cleared after use, so later lists report false.
        isFirst.element = false
    }
}
