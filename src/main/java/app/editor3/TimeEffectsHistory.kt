/*
 * Edits a list of colored timeline spans and keeps snapshot lists on a stack for undo. addEffect
 * starts a zero-length span at a position, splitting any span that strictly contains it.
 * extendCurrentEffect then grows that span forward, cutting the start of spans it reaches and
 * removing one it fully covers. Lists are changed in place and also returned, and pushHistory
 * stores the list reference itself, not a copy.
 */
package app.editor3

import java.util.Stack

internal class TimeEffectsHistory {
    var effectsHistoryStack: Stack<ArrayList<TimeLineEntryPosition>> = Stack()
    /**
     * Placeholder until addEffect replaces it; extendCurrentEffect mutates this object, which
     * addEffect also put into the list.
     */
    private var currentEffect = TimeLineEntryPosition(0f, 1f, -1)
    
    private fun splitEffectAt(position: Float, effectsList: ArrayList<TimeLineEntryPosition>) {
        for (effect in effectsList) {
            // Bounds are strict, so a position on a span edge splits nothing; span 0.2 to 0.6
            // split at 0.4 becomes 0.2 to 0.4 and 0.4 to 0.6 in the same color.
            if (effect.startPosition < position && effect.endPosition > position) {
                effectsList.add(
                    TimeLineEntryPosition(
                        startPosition = effect.startPosition,
                        endPosition = position,
                        colorInt = effect.colorInt
                    )
                )
                effectsList.add(
                    TimeLineEntryPosition(
                        startPosition = position,
                        endPosition = effect.endPosition,
                        colorInt = effect.colorInt
                    )
                )
                effectsList.remove(effect)
                // Stops after changing the list, since continuing the for loop over a modified
                // ArrayList would throw ConcurrentModificationException.
                break
            }
        }
    }

    private fun trimOverlapping(
        newTimeEffect: TimeLineEntryPosition,
        effectsList: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        for (effect in effectsList) {
            if (newTimeEffect.endPosition > effect.startPosition && newTimeEffect.startPosition <= effect.startPosition) {
                if (effect != newTimeEffect) {
                    effect.startPosition = newTimeEffect.endPosition
                }
            }
            if (newTimeEffect.startPosition <= effect.startPosition && newTimeEffect.endPosition >= effect.endPosition) {
                if (effect != newTimeEffect) {
                    effectsList.remove(effect)
                    // Leaves the loop after one removal, so each call removes at most one covered
                    // span.
                    break
                }
            }
        }
        return effectsList
    }

    fun addEffect(
        percentagePosition: Float,
        newColor: Int,
        effectsList: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        currentEffect = TimeLineEntryPosition(percentagePosition, percentagePosition, newColor)
        splitEffectAt(percentagePosition, effectsList)
        effectsList.add(currentEffect)
        return effectsList
    }

    fun extendCurrentEffect(
        percentagePosition: Float,
        effectsList: ArrayList<TimeLineEntryPosition>
    ): ArrayList<TimeLineEntryPosition> {
        var result = effectsList
        // Only forward growth applies; a position at or before the current end leaves the list as
        // it is.
        if (percentagePosition > currentEffect.endPosition) {
            currentEffect.endPosition = percentagePosition
            result = trimOverlapping(currentEffect, effectsList)
        }
        return result
    }

    fun pushHistory(effectsList: ArrayList<TimeLineEntryPosition>) {
        effectsHistoryStack.push(effectsList)
    }

    fun popHistory(): ArrayList<TimeLineEntryPosition> {
        // Popping an empty stack is skipped, and the result is then an empty list.
        if (!effectsHistoryStack.empty())
            effectsHistoryStack.pop()
        return  getCurrentEffects()
    }

    fun getCurrentEffects(): ArrayList<TimeLineEntryPosition> {
        return if (!effectsHistoryStack.empty())
            effectsHistoryStack.peek()
        else
            arrayListOf()
    }
}
