// Stand-in for the AR engine's photo processing parameters.
package com.fenriro.sdk.effect_player

import com.fenriro.sdk.types.PixelRect

data class ProcessImageParams(val acneProcessing: Boolean, val acneUserAreas: List<PixelRect>, val axisRotationAngles: List<Float>?)
