/*
 * Player whose listener receives seek, frame-range and decode-parameter callbacks and exposes draw
 * parameters paired with a draw size.
 */
package com.fenriro.sdk.ve.media

import android.util.Size
import app.media2.VideoDrawParams

interface DecodingPlayer : Player {
    interface Listener {
        //State
        fun onSeekPerformed(position: Long)
        fun onRangeChanged(range: LongRange, count: Int)
        fun onDecodeParamsChanged(params: DecodeParams)

        //Params
        val formatDrawParams: FormatDrawParams

        data class FormatDrawParams(
                val drawParams: VideoDrawParams,
                val drawSize: Size
        )
    }
}
