package com.fenriro.sdk.playback.internal.avplayer.audio

/**
 * The audio output the AV player writes to.
 */
enum class AudioBackend : AudioOutputProvider {
    OBOE {
        override fun provide(): AudioOutput = OboeAudioOutput()
    },
}
