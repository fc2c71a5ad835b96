package editor

import com.fenriro.sdk.core.effects.g_2

/**
 * Orders effects by j() in descending order.
 */
internal class EffectOrderComparator : Comparator<g_2> {
    override fun compare(o1: g_2, o2: g_2): Int {
        // Arguments are swapped, so larger j() values sort first.
        return o2.j().compareTo(o1.j())
    }
}
