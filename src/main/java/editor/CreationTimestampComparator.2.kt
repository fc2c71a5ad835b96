package editor

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams

class CreationTimestampComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Orders oldest first; non-SerializableFenneNorParams arguments make the cast throw.
        return compareValues((a as SerializableFenneNorParams).creationTimestampMs, (b as SerializableFenneNorParams).creationTimestampMs)
    }
}
