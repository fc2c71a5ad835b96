// Stand-in for the AR engine's camera orientation.
package com.fenriro.sdk.effect_player

enum class CameraOrientation { DEG_0, DEG_90, DEG_180, DEG_270 }
