package com.fenriro.sdk.veui.domain.effects

/**
 * Where a music effect's sound comes from: a picked track, the camera's track or a voice recording.
 */
enum class MusicEffectType {
    TRACK,
    CAMERA_TRACK,
    VOICE,
}
