// Stand-in for the AR engine's effect player. It draws nothing: frames pass through unchanged.
package com.fenriro.sdk.effect_player

import com.fenriro.sdk.types.FullImageData
import com.fenriro.sdk.types.PixelFormat

class EffectPlayer(val configuration: c_2) {
    val inputManager = InputManager()
    private val effectManager = EffectManager()
    private var frame: FullImageData? = null
    private var frameNumber = -1L
    private var playing = false
    var maxFaces = 1
        private set
    var consistencyMode = ConsistencyMode.SYNCHRONOUS
        private set

    fun effectManager(): EffectManager? = effectManager
    fun setMaxFaces(value: Int) { maxFaces = value }
    fun setRenderConsistencyMode(mode: ConsistencyMode) { consistencyMode = mode }
    fun pushFrame(data: FullImageData) = pushFrameWithNumber(data, frameNumber + 1)
    fun pushFrameWithNumber(data: FullImageData, number: Long) { frame = data; frameNumber = number }
    /** Returns the number the frame drawn was pushed with (the camera's frames: their time), -1 when no frame was pushed. */
    fun draw(): Long = if (frame == null) -1 else frameNumber
    fun processImage(data: FullImageData, format: PixelFormat, params: ProcessImageParams): FullImageData = data
    fun captureBlit(width: Int, height: Int) {}
    fun playbackPlay() { playing = true }
    fun playbackPause() { playing = false }
    fun playbackStop() { playing = false }
    fun setExternalCameraTexture(texture: Int, width: Int, height: Int) {}
    fun setUseExtCamTex(value: Boolean) {}
    fun surfaceCreated(width: Int, height: Int) {}
    fun surfaceChanged(width: Int, height: Int) {}
    fun surfaceDestroyed() {}
    fun release() { effectManager.load(""); frame = null }
}
