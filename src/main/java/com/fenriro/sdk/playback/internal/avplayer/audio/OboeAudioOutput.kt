/*
 * Implements AudioOutput on top of a native audio stream reached through a JNI handle. A
 * one-permit semaphore serializes the native play, pause, flush, write and release calls, which
 * arrive from more than one thread. getPlaybackPosition refreshes the shared timestamp record in
 * native code. canWrite only reads the fields from the last refresh, so it depends on a preceding
 * getPlaybackPosition call. AudioSinkThread makes that call through reportPosition just before
 * canWrite.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media.RecordingParams
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

class OboeAudioOutput : AudioOutput {

    private val lock = Semaphore(1)
    private val handle = nativeCreate(
        RecordingParams.getBitDepthBytes(),
        RecordingParams.getAudioSampleRate(),
        RecordingParams.getChannelCount(),
    )
    private val frameSize = RecordingParams.getFrameAlignment()
    /**
     * Filled in place by native code; reads of it are not guarded by `lock`.
     */
    private val timestamp = AudioTimestampInfo(0L, -1, 0, 0L)
    private var playing = false

    private fun updateTimestamp() {
        nativeGetPlaybackPosition(handle, timestamp)
    }

    /**
     * Subtracts output latency from frames read. For example, 9600 read with 480 latency gives
     * 9120; early on the result can be negative.
     */
    override fun getPlaybackPosition(): Long {
        updateTimestamp()
        return timestamp.framesRead - timestamp.latencyFrames
    }

    /**
     * `playing` is updated before the permit is taken, so a concurrent flush may already see the
     * new value.
     */
    override fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        lock.acquire()
        try {
            if (value) {
                nativePlay(handle)
            } else {
                nativePause(handle)
            }
        } finally {
            lock.release()
        }
    }

    /**
     * A bufferSize of 0 counts as room to write.
     */
    override fun canWrite(): Boolean {
        return timestamp.bufferSize == 0 || timestamp.framesAvailable < timestamp.bufferSize
    }

    fun isPlaying(): Boolean {
        return playing
    }

    override fun flush() {
        lock.acquire()
        try {
            if (isPlaying()) {
                nativePause(handle)
            }
            nativeFlush(handle)
            if (isPlaying()) {
                nativePlay(handle)
            }
        } finally {
            lock.release()
        }
    }

    override fun release() {
        lock.acquire()
        try {
            nativeRelease(handle)
        } finally {
            lock.release()
        }
    }

    /**
     * Passes offset and length to native code in frames, not bytes. For example, position 0, 4096
     * bytes remaining and 4-byte frames gives size 1024; if 600 frames are written, the position
     * moves to 2400.
     */
    override fun write(data: ByteBuffer) {
        lock.acquire()
        try {
            val written = nativeWrite(handle, data, data.position() / frameSize, data.remaining() / frameSize)
            data.position(data.position() + written * frameSize)
        } finally {
            lock.release()
        }
    }

    private external fun nativeCreate(format: Int, sampleRate: Int, channelCount: Int): Long

    private external fun nativePause(handle: Long)

    private external fun nativePlay(handle: Long)

    private external fun nativeWrite(handle: Long, buffer: ByteBuffer, offset: Int, size: Int): Int

    private external fun nativeFlush(handle: Long)

    private external fun nativeRelease(handle: Long)

    private external fun nativeGetPlaybackPosition(handle: Long, timestamp: AudioTimestampInfo)

    companion object {
        // Runs during class initialization, before any instance calls nativeCreate.
        init {
            System.loadLibrary("native-playback-sdk")
        }
    }
}
