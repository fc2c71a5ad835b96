// Stand-in for the thumbnail SDK's main-thread handler: it hands results to the observer on the main looper.
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

class h_2(private val observer: g_2) : i_2 {
    private val handler = Handler(Looper.getMainLooper())

    override fun onMeta(meta: b_2.b_3) {
        handler.post { observer.c(meta) }
    }

    override fun onThumbs(data: Map<ParcelUuid, List<Bitmap>>) {
        handler.post { observer.b(data) }
    }
}
