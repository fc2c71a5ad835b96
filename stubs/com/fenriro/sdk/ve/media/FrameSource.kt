// Stand-in for the engine SDK's receiver of decoded video buffers.
package com.fenriro.sdk.ve.media

import java.nio.ByteBuffer

object FrameSource {
    interface FrameListener {
        fun onFrame(params: DecodeParams, index: Int, data: ByteBuffer, presentationTimeUs: Long, flags: Int)
    }
}
