// Stand-in for the engine SDK's decoded audio: 16-bit PCM, interleaved.
package com.fenriro.sdk.ve.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioData(val byteBuffer: ByteBuffer, private val channels: Int, private val sampleRate: Int) {
    fun a(): ByteBuffer = byteBuffer
    fun b(): Int = channels
    fun c(): Int = sampleRate
    fun d(): ShortArray {
        val shorts = byteBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(shorts.remaining()).also { shorts.get(it) }
    }
}
