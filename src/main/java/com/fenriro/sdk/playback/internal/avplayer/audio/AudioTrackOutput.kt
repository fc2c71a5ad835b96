/*
 * Implements AudioOutput with a streaming stereo AudioTrack whose encoding and sample rate come
 * from RecordingParams. Writes are non-blocking. The bytes accepted are summed so canWrite can
 * compare the queued amount with the buffer size. Playback position is the track's head position
 * in frames.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import app.media.RecordingParams
import java.nio.ByteBuffer
import kotlin.math.max

class AudioTrackOutput : AudioOutput {
    /**
     * Bytes per frame times sample rate, which is one second of audio. With 4 bytes per frame at
     * 48000 Hz this is 192000.
     */
    private val frameBytes = RecordingParams.getFrameAlignment().toLong() * RecordingParams.getAudioSampleRate()
    private val audioAttributes = AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build()

    private val audioFormat = AudioFormat.Builder()
        .setEncoding(RecordingParams.getBitDepthBytes())
        .setSampleRate(RecordingParams.getAudioSampleRate())
        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
        .build()

    /**
     * At least a quarter of a second. In the example above that is 48000 bytes, unless the
     * platform minimum is larger.
     */
    private val bufferSize = max(
        AudioTrack.getMinBufferSize(
            RecordingParams.getAudioSampleRate(),
            AudioFormat.CHANNEL_OUT_STEREO,
            RecordingParams.getBitDepthBytes(),
        ),
        frameBytes.toInt() / 4
    )

    private val track = AudioTrack(
        audioAttributes,
        audioFormat,
        bufferSize,
        AudioTrack.MODE_STREAM,
        AudioManager.AUDIO_SESSION_ID_GENERATE
    )
    private var framesWritten = 0L

    @Volatile
    private var playing = false

    override fun getPlaybackPosition() = track.playbackHeadPosition.toLong()

    /**
     * Repeated values are ignored, so play() and pause() run only on actual changes.
     */
    override fun setPlaying(value: Boolean) {
        if (playing == value) {
            return
        }
        playing = value
        if (value) {
            track.play()
        } else {
            track.pause()
        }
    }

    /**
     * framesWritten counts bytes returned by write and only resets in flush; bytes already played
     * are subtracted so this reflects the data still queued in the track.
     */
    override fun canWrite() =
        framesWritten - track.playbackHeadPosition.toLong() * RecordingParams.getFrameAlignment() < bufferSize

    fun isPlaying() = playing

    /**
     * AudioTrack.flush only discards data while the track is paused or stopped, hence the pause
     * first. Playback resumes if it was on.
     */
    override fun flush() {
        track.pause()
        track.flush()
        framesWritten = 0
        if (isPlaying()) {
            track.play()
        }
    }

    override fun release() {
        track.release()
    }

    /**
     * Advances the buffer's position by the bytes the track accepted, which may be fewer than
     * remaining.
     */
    override fun write(data: ByteBuffer) {
        framesWritten += track.write(data, data.remaining(), AudioTrack.WRITE_NON_BLOCKING)
    }
}
