/*
 * Orders SerializableFenneNorParams by ascending creation timestamp; arguments of any other type
 * throw on the cast.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams

class CreationTimeComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as SerializableFenneNorParams).creationTimestampMs, (b as SerializableFenneNorParams).creationTimestampMs)
    }
}
