package app.sound

import android.content.Context
import android.media.AudioManager

/**
 * Current music stream volume as a fraction of its maximum, from 0 to 1.
 */
fun getMusicVolume(context: Context): Float {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    return if (max > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0F
}
