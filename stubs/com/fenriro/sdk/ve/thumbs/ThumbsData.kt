// Stand-in for the thumbnail SDK's result description: per video, how many thumbs and the visible part of its last one.
package com.fenriro.sdk.ve.thumbs

import android.os.ParcelUuid

class ThumbsData {
    /** [duration] in microseconds. */
    open class ThumbsMeta(val items: List<Item>, val duration: Long) {
        class Item(val id: ParcelUuid, val count: Int, val reminderPart: Double) {
            val reminder: Double get() = reminderPart
            fun e(): Int = count
            fun f(): ParcelUuid = id
        }
    }
}
