// Stand-in for the engine SDK's WAV writer (16-bit PCM and the like, RIFF header).
package com.fenriro.sdk.ve.media

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object b0_2 {
    /** Writes [pcm] (16-bit) to [file] as a WAV file. */
    @JvmStatic
    fun b(file: File, pcm: ByteArray, channels: Int, sampleRate: Int) {
        file.writeBytes(header(pcm.size, sampleRate, channels, 16) + pcm)
    }

    /** Turns the raw PCM in [file] into a WAV file by putting the header before it. */
    @JvmStatic
    fun b(file: File, sampleRate: Int, channels: Int, bitsPerSample: Int) {
        val pcm = file.readBytes()
        RandomAccessFile(file, "rw").use {
            it.setLength(0)
            it.write(header(pcm.size, sampleRate, channels, bitsPerSample))
            it.write(pcm)
        }
    }

    private fun header(dataSize: Int, sampleRate: Int, channels: Int, bits: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(sampleRate); putInt(sampleRate * channels * bits / 8)
            putShort((channels * bits / 8).toShort()); putShort(bits.toShort())
            put("data".toByteArray()); putInt(dataSize)
        }.array()
}
