// Stand-in for the engine SDK's video rotation.
package com.fenriro.sdk.core

enum class Rotation(val angle: Int) {
    ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270)
}
