/*
 * Supplies a new SimpleNameComparator as the ordering for EffectItem<h_2> values. The declared
 * type admits null, but this provider always returns a comparator.
 */
package app.di3

import app.json.SimpleNameComparator
import com.fenriro.sdk.core.effects.h_2
import effects.EffectItem
import java.util.Comparator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SortComparatorProvider : Function2<Scope, ParametersHolder, Comparator<EffectItem<h_2>>?> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Comparator<EffectItem<h_2>>? = SimpleNameComparator()
}
