// Stand-in for the engine SDK's audio effects: an equalizer effect is an ffmpeg audio filter graph.
package com.fenriro.sdk.core.effects

interface AudioEffect

interface k_2 : AudioEffect {
    fun getFilterGraph(): String
}

typealias EqualizerEffect = k_2
