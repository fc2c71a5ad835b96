/*
 * Tracks effect edits made during one drawing session on top of the effects that already existed.
 * The working stack starts as a copy of the initial effects. recordEffect pushes onto it and
 * undoEffect pops from it. buildActions then compares the working stack with the initial snapshot
 * by uuid and labels added and removed effects.
 */
package app.editor3

import com.fenriro.sdk.core.effects.h_2
import effect.timeline.TimedEffect
import effect.utils.containsEffect
import effect.utils.toEffectStack
import java.util.Stack

internal class EffectHistory(
    val currentEffects: Stack<TimedEffect<*>>,
    private val recentDrawTypeId: Int
) {
    /**
     * Pairs an effect with its action type code, 10 or 11, as set by buildActions.
     */
    data class ActionEffect(
        val effect: h_2,
        val type: Int,
    )

    /**
     * Must be declared before workingEffects, because properties initialise in order and
     * workingEffects copies it.
     */
    private val initialEffects = currentEffects.toEffectStack()
    /**
     * Seeding with the initial effects lets undo also pop effects that existed before this
     * session.
     */
    private val workingEffects = Stack<h_2>().apply { addAll(initialEffects) }

    /**
     * На основании истории внесенных изменений формируются actions.
     * Действия имеют типы:
     * - [ActionEffect.type] = 11 - эффект, который был удален к моменту сохраннения
     * - [ActionEffect.type] = 10 - новый эффект
     */
    fun buildActions(): Stack<ActionEffect> {
        // The result lists added effects first and removed ones after. For example, initial {A, B}
        // and working {A, C} give [C/10, B/11].
        val result = if (initialEffects.isEmpty()) {
            Stack<ActionEffect>().apply { addAll(workingEffects.map { ActionEffect(it, 10) }) }
        } else {
            Stack<ActionEffect>().apply {
                addAll(
                    workingEffects.filter { !initialEffects.containsEffect(it.uuid) }
                        .map { ActionEffect(it, 10) }
                )
                addAll(
                    initialEffects.filter { !workingEffects.containsEffect(it.uuid) }
                        .map { ActionEffect(it, 11) }
                )
            }
        }
        return result
    }

    fun canUndo(): Boolean {
        // This is true even with nothing recorded, whenever initial effects exist.
        return workingEffects.isNotEmpty()
    }

    fun hasEffectOfType(effectType: Int): Boolean {
        return workingEffects.any { it.type == effectType }
    }

    fun hasChanges(): Boolean {
        // Recording an effect or undoing one both make the working stack differ from the initial
        // one.
        return workingEffects != initialEffects
    }

    /**
     * Записывает эффект в историю изменений, если он создан в текущем режиме [recentDrawTypeId].
     */
    fun recordEffect(effect: h_2, drawTypeId: Int) {
        // Effects from any other draw type are silently ignored.
        if (drawTypeId == recentDrawTypeId) {
            workingEffects.push(effect)
        }
    }

    fun undoEffect(): h_2? {
        // Pops the most recently pushed effect, or returns null once every effect, including
        // initial ones, has been popped.
        return if (workingEffects.isEmpty()) null else workingEffects.pop()
    }

    companion object
}
