package app.effects3

import android.util.Size
import com.fenriro.sdk.core.effects.j_2

/**
 * The renderer EffectFactory builds: its flag and mode, for frames of the given size.
 */
class EffectRenderer(val enabled: Boolean, val mode: Int, val size: Size) : j_2
