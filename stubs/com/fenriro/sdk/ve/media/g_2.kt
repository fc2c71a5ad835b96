// Stand-in for the engine SDK's video decoder outputs: a surface the hardware decoder renders into
// (h_2, with the lock that holds the decoder until the frame is drawn) or a frame listener that
// receives decoded buffers from the FFmpeg decoder (f_2).
package com.fenriro.sdk.ve.media

import android.view.Surface

sealed class g_2

class h_2(val surface: Surface, val lock: a_2) : g_2() {
    /** Source time of the frame last rendered into the surface. */
    @Volatile
    var presentationTimeUs: Long = 0L

    interface a_2 {
        /** Decoding starts. */
        fun a()
        /** Decoding ends. */
        fun b()
        /** Taken before a frame goes to the surface; the drawing side releases it. */
        fun lock()
        fun unlock()
    }
}

class f_2(val decodeParams: FrameSource.FrameListener) : g_2() {
    fun a(): FrameSource.FrameListener = decodeParams
}

typealias SurfaceRenderer = g_2
typealias DecoderOutput = g_2
typealias Effect2 = h_2
typealias SurfaceOutput = h_2
typealias FFmpegOutput = f_2
typealias BufferOutput = f_2
