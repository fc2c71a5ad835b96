/*
 * Returns a copy of the effect stacks with a watermark appended to the visual stack, and leaves
 * the receiver unchanged.
 */
package app.editor2

import app.watermark.EffectSettings
import app.watermark.WatermarkBuilder
import effect.timeline.EffectStacks
import effect.timeline.SpeedTimedEffect
import effect.timeline.VisualTimedEffect
import java.util.Stack

/**
 * New Stack objects are created, but they hold the same effect references as the original stacks.
 */
fun EffectStacks.applyWatermark(watermarkBuilder: WatermarkBuilder, alignment: EffectSettings): EffectStacks  {
        val visualStack = Stack<VisualTimedEffect>()
        visualStack.addAll(this.visualStack)
        val speedStack = Stack<SpeedTimedEffect>()
        speedStack.addAll(this.speedStack)
        val autocutStack = Stack<VisualTimedEffect>()
        autocutStack.addAll(this.autocutStack)
        val stacksWithWMEffect = EffectStacks(visualStack, speedStack, autocutStack)
        val watermarkEffect = watermarkBuilder.build(alignment)
        // When build returns null, the copy is returned without a watermark; otherwise the
        // watermark is pushed last, on top of the visual effects.
        watermarkEffect?.let {
                stacksWithWMEffect.visualStack.add(VisualTimedEffect(it))
        }
        return stacksWithWMEffect
}
