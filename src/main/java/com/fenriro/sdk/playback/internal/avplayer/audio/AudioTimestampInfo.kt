package com.fenriro.sdk.playback.internal.avplayer.audio

/** Filled by the native stream: frames read, output latency, buffer size and frames queued. */
class AudioTimestampInfo(
    @JvmField var framesRead: Long,
    @JvmField var latencyFrames: Int,
    @JvmField var bufferSize: Int,
    @JvmField var framesAvailable: Long
)
