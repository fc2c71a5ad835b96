/*
 * Describes a music clip on the timeline by uris, millisecond offsets and durations, volume and
 * fade; timeline index defaults to 0 and the equalizer to null.
 */
package app.music

import android.net.Uri
import android.os.ParcelUuid

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect

interface MusicEffect {
    val uuid: ParcelUuid
    val sourceUri: Uri
    val playUri: Uri
    val startOnSourceMs: Long
    val startOnTimelineMs: Long
    val effectDurationMs: Long
    val normalSpeedEffectDurationMs: Long
    val volume: Float
    val timelineIndex: Int get() = 0
    val equalizerEffect: EqualizerEffect? get() = null
    val fadeEffect: FadeEffect
}
