/*
 * Extends SlideSource<T> with a string id, three resource ints and the class of T it stands for.
 */
package effects

import com.fenriro.sdk.core.effects.SlideSource

interface EffectItem<out T> : SlideSource<T> {
    val id: String
    val nameRes: Int
    val iconRes: Int
    val colorRes: Int
    val clazz: Class<out T>
}
