// Stand-in for the engine SDK's queue of decoded audio buffers shared with its native formatter.
// There is no native side here: the handle is 0, the value the formatter takes for no queue.
package com.fenriro.sdk.ve.media

class BufferQueue {
    val nativeHandle: Long = 0L

    interface a_2 {
        /** [newStatus] is the number of decoded buffers waiting to be released. */
        fun onBufferQueueStatusUpdated(newStatus: Int)
    }
}
