/*
 * Segment-list helpers: words joined by single spaces, and the span from the first start to the
 * last end, which is zero for an empty list.
 */
package app.captions3

import com.fenriro.sdk.veui.data.captions.Segment

internal fun List<Segment>.joinText(): String {
    return joinToString(" ") { it.word }
}

internal fun List<Segment>.durationMs(): Long {
    return if (isEmpty()) {
        0L
    } else {
        last().endMs - first().startMs
    }
}
