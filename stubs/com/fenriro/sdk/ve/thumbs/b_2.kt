// Stand-in for the thumbnail SDK's collector thread; P() starts it and hands back the collector.
package com.fenriro.sdk.ve.thumbs

import android.content.Context
import android.os.HandlerThread
import android.os.ParcelUuid

class b_2(private val context: Context, private val handler: i_2) : HandlerThread("ThumbCollector") {

    fun P(): a_2 {
        start()
        return a_2(context, looper, handler)
    }

    /** The result layout; [duration] in microseconds. */
    class b_3(items: List<Item>, duration: Long) : ThumbsData.ThumbsMeta(items, duration) {
        fun b(): Long = duration
        fun d(): List<Item> = items
    }
}
