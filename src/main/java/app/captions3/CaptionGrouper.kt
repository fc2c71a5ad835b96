/*
 * Turns a captions response's word segments into timed caption lines. group walks the segments
 * once and grows a current line, moving it into lines whenever addSegment's check rejects the next
 * word. The duration check applies once adding the word would pass the target duration; otherwise
 * the character check applies. A short trailing line is merged into the previous one. buildLine
 * then turns each line into a Result spanning the first start to the last end.
 */
package app.captions3

import com.fenriro.sdk.veui.data.captions.CaptionsApiResponse
import com.fenriro.sdk.veui.data.captions.Segment

/**
 * Groups caption segments into timed lines.
 */
class CaptionGrouper {

    data class Result(val startMs: Long, val endMs: Long, val text: String)

    /**
     * Settings for grouping.
     */
    data class Params(
        val targetDurationMs: Long,
        val minDurationMs: Long,
        val maxLineCharacters: Int,
    )

    /**
     * Groups the response segments into lines.
     */
    fun group(
        response: CaptionsApiResponse,
        params: Params
    ): List<Result> {

        /**
         * A blank text returns no lines even when segments exist.
         */
        if ((response.text.isBlank()) || (response.segments.isEmpty())) return emptyList()

        val lines = mutableListOf<List<Segment>>()

        var current = mutableListOf<Segment>()

        /**
         * The space joinText would add before the new word is not counted, so a 5-character line
         * plus a 5-character word fits a maximum of 10 even though the joined text has 11
         * characters.
         */
        val characterNumberMatch: ((Segment, List<Segment>) -> Boolean) = { segment, temp ->
            temp.joinText().length + segment.word.length <= params.maxLineCharacters
        }

        /**
         * The new word is ignored here: past the target duration, a word joins only while the line
         * is still shorter than minDurationMs.
         */
        val durationMatch: ((Segment, List<Segment>) -> Boolean) = { _, temp ->
            temp.durationMs() < params.minDurationMs
        }

        for (segment in response.segments) {
            if (current.isEmpty()) {
                current.add(segment)
                continue
            }
            val duration = current.durationMs()
            // Measured end to end. For a line spanning 0–800 ms and a word ending at 1500 ms, this
            // gives 800 + 700 = 1500, so a 1200 ms target selects the duration check.
            val delta = segment.endMs - current.last().endMs

            if (duration + delta > params.targetDurationMs) {
                addSegment(segment, current, lines, durationMatch)
            } else {
                addSegment(segment, current, lines, characterNumberMatch)
            }
        }

        if (current.isNotEmpty()) {
            // A trailing line shorter than minDurationMs is prepended with the previous line's
            // segments and replaces it, so it never stands alone unless it is the only line.
            if ((lines.isNotEmpty()) && (current.durationMs() < params.minDurationMs)) {
                current = lines.last().toMutableList().apply {
                    addAll(current.toList())
                }
                lines.removeLast()
            }
            lines.add(current)
        }

        return lines.mapNotNull { buildLine(it) }
    }

    /**
     * Split the segments based on the matching function and form a new string if not matched.
     */
    private fun addSegment(
        segment: Segment,
        current: MutableList<Segment>,
        lines: MutableList<List<Segment>>,
        match: (Segment, List<Segment>) -> Boolean
    ) {
        if (match.invoke(segment, current)) {
            current.add(segment)
        } else {
            // The line is copied because current is cleared and reused for the next line.
            lines.add(current.toList())
            current.clear()
            current.add(segment)
        }
    }

    /**
     * Form a string from segments of words from one line.
     */
    private fun buildLine(segments: List<Segment>): Result? = if (segments.isEmpty()) {
        null
    } else {
        Result(segments.first().startMs, segments.last().endMs, segments.joinText())
    }

}
