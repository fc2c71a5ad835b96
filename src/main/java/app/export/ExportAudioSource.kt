/*
 * Holds one audio clip's timing, volume and fade settings for export as a MusicEffect that plays
 * straight from its source URI.
 */
package app.export

import android.net.Uri
import android.os.ParcelUuid
import app.music.MusicEffect
import com.fenriro.sdk.core.effects.l_2

data class ExportAudioSource(
    override val uuid: ParcelUuid,
    override val sourceUri: Uri,
    override val startOnSourceMs: Long,
    override val effectDurationMs: Long,
    override val startOnTimelineMs: Long,
    override val normalSpeedEffectDurationMs: Long,
    override val volume: Float,
    override val fadeEffect: l_2,
) : MusicEffect {
    override val playUri: Uri = sourceUri
}
