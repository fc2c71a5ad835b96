/*
 * Drives playback of an editor music effect: prepare it with a context and effect, set speed range
 * and fade, then start, pause, reset or release it, with positions reported by callback.
 */
package music.editor

import android.content.Context
import android.util.Range
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

interface MusicTrackPlayer {

    fun setSpeedRange(range: Range<Float>?)

    fun setFadeEffect(fadeEffect: l_2?)

    fun prepare(context: Context, effect: EditorMusicEffect?)

    fun start()

    fun pause()

    fun isPlaying(): Boolean

    fun reset()

    fun release()

    fun setVolume(value: Float)

    fun setRepeatMode(repeatMode: Int)

    fun requestCurrentPositionUpdates(
        everyMs: Long = 1,
        onPositionMs: (Long) -> Unit = {}
    )
}
