// Stand-in for the thumbnail SDK's observer: b gets the bitmaps per video, c the layout of the result.
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.ParcelUuid

interface g_2 {
    fun b(data: Map<ParcelUuid, List<Bitmap>>)
    fun c(meta: b_2.b_3)
}
