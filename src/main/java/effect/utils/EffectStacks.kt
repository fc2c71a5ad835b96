package effect.utils

import com.fenriro.sdk.core.effects.h_2
import effect.timeline.TimedEffect
import java.util.Stack
import java.util.UUID

/** The drawables of the effects, in stack order. */
fun Stack<TimedEffect<*>>.toEffectStack(): Stack<h_2> = Stack<h_2>().also { stack -> forEach { stack.push(it.drawable) } }

fun Collection<h_2>.containsEffect(uuid: UUID): Boolean = any { it.uuid == uuid }
