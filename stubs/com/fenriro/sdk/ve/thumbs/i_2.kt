// Stand-in for the thumbnail SDK's result handler, which the collector thread posts to.
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.ParcelUuid

interface i_2 {
    fun onMeta(meta: b_2.b_3)
    fun onThumbs(data: Map<ParcelUuid, List<Bitmap>>)
}
