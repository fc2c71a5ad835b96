/*
 * Computes an effect's timeline end as its start plus its duration.
 */
package app.captions3

import com.fenriro.sdk.veui.domain.effects.FenneNor

fun FenneNor.getEndOnTimelineMs(): Long = startOnTimelineMs + effectDurationMs
