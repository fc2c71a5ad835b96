package effects2

import com.fenriro.sdk.core.effects.t_2

/**
 * Time effects: a() is the playback speed factor.
 */
abstract class SpeedEffect(private val speed: Float) : BaseEffect(), t_2 {
    override val type: Int
        get() = 3

    override fun a(): Float = speed
}

class RapidSpeedEffect : SpeedEffect(2f)

class SlowMotionEffect : SpeedEffect(0.5f)
