// Stand-in for the engine SDK's native realtime audio processor: it passes 16-bit PCM through at the starting volume.
package com.fenriro.sdk.core.encoding

import java.nio.ByteBuffer
import java.nio.ByteOrder

object CoreAudioProcessor {
    private val volumes = mutableListOf<Float>()

    @JvmStatic
    @Synchronized
    fun initRealtimeProcessor(channels: Int, sampleRate: Int, volume: Float): Int {
        volumes.add(volume)
        return volumes.size - 1
    }

    @JvmStatic
    fun a(processor: Int, output: MutableList<ByteBuffer>, input: ByteBuffer, stop: Boolean) {
        if (stop) return
        val volume = synchronized(this) { volumes[processor] }
        val samples = input.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
        val out = ByteBuffer.allocateDirect(samples.remaining() * 2).order(ByteOrder.nativeOrder())
        while (samples.hasRemaining()) {
            out.putShort((samples.get() * volume).toInt().coerceIn(-32768, 32767).toShort())
        }
        out.flip()
        output.add(out)
    }
}
