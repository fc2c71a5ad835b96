// Stand-in for the engine SDK's effect player of a fixed frame size, used when face AR is off:
// it is the stand-in engine player behind EffectPlayerWrapper.
package com.fenriro.sdk.core.effects

import android.util.Size
import app.effects.ParamsMapper
import app.effects2.EffectPlayer2

class FixedSizeEffectPlayer(val size: Size) : EffectPlayer2 by ParamsMapper.createOfflinePlayer(size, 1)
