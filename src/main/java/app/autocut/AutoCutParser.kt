/*
 * Turns a track's JSON into an AutoCutThemeWithTrackId holding timed effects. parseTrack reads
 * "track" and "intervals", and parseEffects maps each interval, in order, to one VisualTimedEffect
 * whose start and end seconds become integer milliseconds. The first entry of each interval's
 * "effects" array decides by its "type" whether the name is matched against visual effect ids or
 * transition ids. Any missing key, unknown type or unmatched name throws, so one bad interval
 * fails the whole track.
 */
package app.autocut

import app.editor2.DurationHelper
import com.fenriro.sdk.core.effects.VisualEffectDrawable
import com.fenriro.sdk.core.effects.h_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import effect.timeline.VisualTimedEffect
import effects.EffectItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read themes with markers and parse its in the list [VisualTimedEffect]
 */
class AutoCutParser {
    
    
    private fun createTransitionEffect(
        name: String,
        from: Int,
        to: Int,
        transitions: List<TransitionEffectProvider<h_2>>,
        durationHelper: DurationHelper
    ): VisualTimedEffect {

        // If no transition id equals name, the ?. call yields null and the cast to the non-null
        // type throws.
        val transition: VisualEffectDrawable = transitions
            .find { transition -> transition.id == name }
            ?.provide() as VisualEffectDrawable

        // Both millisecond positions are converted by durationHelper; the effect keeps each bundle
        // next to its raw millisecond value.
        val durationBundleFrom = durationHelper.getTimeBundleFromTotalPosition(from)
        val durationBundleTo = durationHelper.getTimeBundleFromTotalPosition(to)
        return VisualTimedEffect(transition, durationBundleFrom, from, durationBundleTo, to)
    }
    
    
    /**
     * Mirrors createTransitionEffect but searches visualEffects; an unknown name likewise throws
     * at the cast.
     */
    private fun createVisualEffect(
        name: String,
        from: Int,
        to: Int,
        visualEffects: List<EffectItem<h_2>>,
        durationHelper: DurationHelper,
    ): VisualTimedEffect {

        val effectItem: VisualEffectDrawable = visualEffects
            .find { effect -> effect.id == name }
            ?.provide() as VisualEffectDrawable
        val durationBundleFrom = durationHelper.getTimeBundleFromTotalPosition(from)
        val durationBundleTo = durationHelper.getTimeBundleFromTotalPosition(to)
        return VisualTimedEffect(effectItem, durationBundleFrom, from, durationBundleTo, to)
    }


    /**
     * Parsing [VisualTimedEffect] from json.
     */
    @Throws(Exception::class)
    private fun parseEffects(
        intervals: JSONArray,
        visualEffects: List<EffectItem<h_2>>,
        transitions: List<TransitionEffectProvider<h_2>>,
        durationHelper: DurationHelper
    ): List<VisualTimedEffect> {

        return (0 until intervals.length()).map {
            // Each element must be a JSON object, otherwise the cast throws.
            val interval: JSONObject = intervals.get(it) as JSONObject
            // Seconds become truncated milliseconds: from 1.2345 gives 1234, to 3.0 gives 3000.
            val from = interval.getDouble("from").toMillis()
            val to = interval.getDouble("to").toMillis()

            // Only the first effect is used; an empty "effects" array throws.
            val effectObject: JSONObject =
                interval.getJSONArray("effects").get(0) as JSONObject
            val name = effectObject.getString("name")
            val type = effectObject.getString("type")
            return@map when (type) {
                "visual" -> createVisualEffect(
                    name,
                    from,
                    to,
                    visualEffects,
                    durationHelper,
                )
                "transition" -> createTransitionEffect(
                    name,
                    from,
                    to,
                    transitions,
                    durationHelper,
                )
                else -> {
                    // Throwing here abandons the whole map, so no partial list is returned.
                    throw Exception("can't parse effect of type - $type")
                }
            }
        }
    }

    /**
     * @param visualEffects list of visual effects
     * @param transitions  list of transition between this effects
     * @param durationHelper convert original duration to effect duration.
     */
    @Throws(Exception::class)
    fun parseTrack(
        jsonObject: JSONObject,
        visualEffects: List<EffectItem<h_2>>,
        transitions: List<TransitionEffectProvider<h_2>>,
        durationHelper: DurationHelper
    ): AutoCutThemeWithTrackId {
        // Both keys are required; the "track" string becomes the result's trackId.
        val intervals = jsonObject.getJSONArray("intervals")
        val trackName = jsonObject.getString("track")

        val effects = parseEffects(
            intervals,
            visualEffects = visualEffects,
            transitions = transitions,
            durationHelper = durationHelper
        )
        return AutoCutThemeWithTrackId(trackName, effects)
    }


    companion object {
        /**
         * Multiplies by 1000, then truncates toward zero, so 0.0015 gives 1.
         */
        private fun Double.toMillis() = (this * 1000).toInt()
    }
}
