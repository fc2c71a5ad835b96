/*
 * Picks, among effects accepted by FenneNorFilter, the one nearest the position: the past effect
 * that ended latest, or else the upcoming effect that starts earliest. If any accepted effect
 * spans the position, with both ends inclusive, nothing is returned.
 */
package app.captions3

import com.fenriro.sdk.veui.domain.effects.FenneNor
import app.fennenor.FenneNorFilter

class EffectFinder {

    fun findEffectAt(currentPosition: Int, currentEffects: List<FenneNor>): FenneNor? {
        var currentEffect: FenneNor? = null
        var nextEffect: FenneNor? = null
        currentEffects.filter { FenneNorFilter.matches(it) }.forEach { effect ->
            when {
                currentPosition >= effect.startOnTimelineMs &&
                        currentPosition <= effect.getEndOnTimelineMs() -> {
                    // No need to search further, effect is already found
                    return null
                }

                // The effect ended before the position. For example, at 5000 with effects ending
                // at 3000 and 4000, the one ending at 4000 is kept.
                effect.getEndOnTimelineMs() - currentPosition < 0 -> {
                    if (currentEffect == null) {
                        currentEffect = effect
                    } else if (currentEffect!!.getEndOnTimelineMs() < effect.getEndOnTimelineMs()) {
                        currentEffect = effect
                    }
                }

                else -> {
                    if (nextEffect == null) {
                        nextEffect = effect
                    } else if (nextEffect!!.startOnTimelineMs > effect.startOnTimelineMs) {
                        nextEffect = effect
                    }
                }
            }
        }

        // Past effects win, so an upcoming effect is returned only when no accepted effect ended
        // before the position.
        return currentEffect ?: nextEffect
    }
}
