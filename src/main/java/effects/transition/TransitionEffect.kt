package effects.transition

import android.util.Size
import com.fenriro.sdk.core.effects.j_2
import com.fenriro.sdk.core.effects.o_2
import com.fenriro.sdk.core.effects.x_2
import java.util.UUID

/**
 * The slide shift transition as a drawable effect: each renderer it makes is a
 * SlideTransitionEffect over [durationSec] seconds, to the left when [toLeft].
 */
class TransitionEffect(private val toLeft: Boolean, private val durationSec: Int) : x_2 {
    override val uuid: UUID = UUID.randomUUID()

    override val type: Int = 8

    override val cacheKey: String get() = javaClass.name + durationSec + toLeft

    override val renderParamsProvider: o_2 = o_2 { null }

    override fun createEffectRenderer(size: Size): j_2 = SlideTransitionEffect(toLeft, durationSec, size)
}
