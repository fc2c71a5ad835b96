/*
 * Plain MusicEffect value for an extra audio track, played from its own source URI at normal
 * speed.
 */
package app.player

import app.music.MusicEffect
import android.net.Uri
import android.os.ParcelUuid

import com.fenriro.sdk.core.effects.l_2

data class ExoPlayerAdditionalAudioSource(
    override val uuid: ParcelUuid,
    override val sourceUri: Uri,
    override val startOnSourceMs: Long,
    override val effectDurationMs: Long,
    override val startOnTimelineMs: Long,
    override val volume: Float,
) : MusicEffect {
    /**
     * This equals effectDurationMs, so the timeline-to-source mapping moves the source one
     * millisecond per timeline millisecond.
     */
    override val normalSpeedEffectDurationMs: Long = effectDurationMs
    override val playUri: Uri = sourceUri
    override val fadeEffect: l_2 = l_2.c.a()
}
