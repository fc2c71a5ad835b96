/*
 * Checks that CaptionGrouper turns a captions response, parsed with Moshi from JSON of timed
 * words, into caption lines. Each expected line runs from its first word's start to its last
 * word's end, and its text is those words joined by spaces.
 */
package app.captions3

import com.fenriro.sdk.veui.data.captions.CaptionsApiResponse
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Test

class CaptionGrouperTest {

    private fun parse(json: String) =
        Moshi.Builder().build().adapter(CaptionsApiResponse::class.java).fromJson(json)!!

    @Test
    fun transcriptionBecomesTimedLines() {
        val response = parse(
            """{"text":"hello world again and more","segments":[
              {"start":0,"end":500,"word":"hello"},{"start":500,"end":1000,"word":"world"},
              {"start":1000,"end":1500,"word":"again"},{"start":1500,"end":2000,"word":"and"},
              {"start":2000,"end":2500,"word":"more"}]}"""
        )
        // With these Params the five 500 ms words split after the third word. The expected result
        // is 0–1500 "hello world again" and 1500–2500 "and more".
        val lines = CaptionGrouper().group(response, CaptionGrouper.Params(10_000, 100, 16))
        assertEquals(
            listOf(
                CaptionGrouper.Result(0, 1500, "hello world again"),
                CaptionGrouper.Result(1500, 2500, "and more")
            ),
            lines
        )
    }
}
