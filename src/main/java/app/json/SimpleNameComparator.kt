/*
 * Orders effect items by the simple name of their runtime class, so two items of the same class
 * compare equal whatever their content.
 */
package app.json

import com.fenriro.sdk.core.effects.h_2
import effects.EffectItem
import java.util.Comparator

internal class SimpleNameComparator : Comparator<EffectItem<h_2>> {

    override fun compare(o1: EffectItem<h_2>, o2: EffectItem<h_2>): Int {
        val className1 = o1.javaClass.simpleName
        val className2 = o2.javaClass.simpleName
        return className1.compareTo(className2)
    }
}
