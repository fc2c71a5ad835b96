/*
 * Holds three stacks of timed effects (visual, speed and autocut) and offers bulk operations over
 * them: copying into fresh stacks, filtering, lookup and removal by uuid or draw type, and
 * Parcelable transport. The copying and filtering methods build new Stack objects but put the same
 * effect instances in them, so changing an effect through a result also changes it here. Writing
 * to a Parcel and reading from it must use the same stack order.
 */
package effect.timeline

import android.os.Parcel
import android.os.Parcelable
import java.util.Stack
import java.util.UUID

data class EffectStacks(
        val visualStack: Stack<VisualTimedEffect> = Stack(),
        val speedStack: Stack<SpeedTimedEffect> = Stack(),
        val autocutStack: Stack<VisualTimedEffect> = Stack()
) : Parcelable {
    fun clear() {
        visualStack.clear()
        speedStack.clear()
    }

    fun copy(): EffectStacks {
        // Each stack is snapshotted with toList and then pushed back in that order, which rebuilds
        // it bottom to top, so the copy keeps the original ordering.
        val autocut = autocutStack.toList()
        val visual = visualStack.toList()
        val speed = speedStack.toList()
        val copied = EffectStacks()
        for (effect in autocut) {
            copied.autocutStack.push(effect)
        }
        for (effect in visual) {
            copied.visualStack.push(effect)
        }
        for (effect in speed) {
            copied.speedStack.push(effect)
        }
        return copied
    }

    fun filter(predicate: (TimedEffect<*>) -> Boolean) = EffectStacks(
            visualStack.filterTo(Stack<VisualTimedEffect>(), predicate),
            speedStack.filterTo(Stack<SpeedTimedEffect>(), predicate),
            autocutStack.filterTo(Stack<VisualTimedEffect>(), predicate)
    )

    /**
     * Visual effects are searched before speed effects, so a uuid present in both stacks yields
     * the visual one.
     */
    fun findByUuid(uuid: UUID): TimedEffect<*>? =
            visualStack.find { it.uuid == uuid } ?: speedStack.find { it.uuid == uuid }

    fun isEmpty(): Boolean = visualStack.isEmpty() && speedStack.isEmpty() && autocutStack.isEmpty()

    /**
     * Removal runs on a copy, so this instance's stacks stay unchanged and only the returned copy
     * loses the matching effects.
     */
    fun removeDrawType(type: Int) = copy().apply {
        visualStack.removeAll { it.drawable.type == type }
        speedStack.removeAll { it.drawable.type == type }
    }

    /** Removes effects with this uuid from the visual stack, or else from the speed stack. */
    fun removeByUuid(uuid: UUID) = visualStack.removeAll {
        it.uuid == uuid
    } || speedStack.removeAll {
        it.uuid == uuid
    }

    /** Removes the first visual effect of draw type 0, if any; returns whether something was removed. */
    fun removeZeroTypeEffect() = visualStack.find { it.drawable.type == 0 }?.let { removeByUuid(it.uuid) } ?: false

    override fun toString(): String {
        return "Effects(visualStack=$visualStack, speedStack=$speedStack, autocutStack=$autocutStack)"
    }

    /**
     * The order visual, speed, autocut must match the casts in createFromParcel, which read the
     * stacks back in that sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(visualStack)
        parcel.writeSerializable(speedStack)
        parcel.writeSerializable(autocutStack)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<EffectStacks> {
        override fun createFromParcel(parcel: Parcel): EffectStacks {
            return EffectStacks(
                    parcel.readSerializable() as Stack<VisualTimedEffect>,
                    parcel.readSerializable() as Stack<SpeedTimedEffect>,
                    parcel.readSerializable() as Stack<VisualTimedEffect>
            )
        }

        override fun newArray(size: Int): Array<EffectStacks?> = arrayOfNulls(size)
    }
}
