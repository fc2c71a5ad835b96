/*
 * Orders serialized object effects by creation timestamp, oldest first; restoreEffectsLoad sorts
 * with it before rebuilding them.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams

/**
 * Compare SerializableFenneNorParams sorted by creation_timestamp param
 */
internal class CreationTimestampComparator : Comparator<SerializableFenneNorParams> {
    override fun compare(o1: SerializableFenneNorParams, o2: SerializableFenneNorParams) =
        o1.creationTimestampMs.compareTo(o2.creationTimestampMs)
}
