/*
 * Each class overrides only getFilterGraph, returning a fixed ffmpeg audio filter string.
 */
package com.fenriro.sdk.effects.ve.equalizer

/**
 * Voice changers as ffmpeg audio filter graphs; pitch shifts resample at 44.1 kHz and restore the
 * tempo with atempo.
 */
class BaritoneEqualizerEffect : BaseEqualizerEffect() {
    /**
     * atempo is the reciprocal of the rate factor, 1/0.8 = 1.25, so the length stays while the
     * pitch drops.
     */
    override fun getFilterGraph() = "asetrate=44100*0.8,aresample=44100,atempo=1.25"
}

class EchoEqualizerEffect : BaseEqualizerEffect() {
    override fun getFilterGraph() = "aecho=0.8:0.88:60:0.4"
}

class ElfEqualizerEffect : BaseEqualizerEffect() {
    /**
     * 1/1.4 ≈ 0.7143, raising the pitch at the same length.
     */
    override fun getFilterGraph() = "asetrate=44100*1.4,aresample=44100,atempo=0.7143"
}

class GiantEqualizerEffect : BaseEqualizerEffect() {
    override fun getFilterGraph() = "asetrate=44100*0.6,aresample=44100,atempo=1.6667"
}

class RobotEqualizerEffect : BaseEqualizerEffect() {
    /**
     * Each bin keeps its magnitude: real becomes hypot(re,im)*sin(0) = 0 and imag becomes
     * hypot(re,im)*cos(0), so every bin gets the same phase.
     */
    override fun getFilterGraph() =
        "afftfilt=real='hypot(re,im)*sin(0)':imag='hypot(re,im)*cos(0)':win_size=512:overlap=0.75"
}

class SquirrelEqualizerEffect : BaseEqualizerEffect() {
    override fun getFilterGraph() = "asetrate=44100*1.8,aresample=44100,atempo=0.5556"
}

class VibratoEqualizerEffect : BaseEqualizerEffect() {
    override fun getFilterGraph() = "vibrato=f=7:d=0.5"
}
