package app.di3

import app.json.SimpleNameComparator
import com.fenriro.sdk.core.effects.h_2
import effects.EffectItem
import java.util.Comparator
import qp.p_2

/**
 * The type is nullable, but this provider always returns a SimpleNameComparator.
 */
internal object SortComparatorProvider : p_2<iu.a_2, fu.a_2, Comparator<EffectItem<h_2>>?> {
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): Comparator<EffectItem<h_2>>? = SimpleNameComparator()
}
