/*
 * The contract for the sink the audio player writes PCM buffers to, plus a factory interface that
 * creates one.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import java.nio.ByteBuffer

interface AudioOutput {
    fun getPlaybackPosition(): Long
    fun setPlaying(value: Boolean)
    fun canWrite(): Boolean
    fun flush()
    fun release()
    fun write(data: ByteBuffer)
}

fun interface AudioOutputProvider {
    fun provide(): AudioOutput
}
