// Stand-in for the thumbnail SDK's request: thumb size, count per window of time, and the video ranges.
package com.fenriro.sdk.ve.thumbs

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.Rotation

class e_2(val options: b_2, val items: List<a_2>) {
    /** [count] thumbs span [windowMs] of video (or all of it, if shorter); a size of 0 keeps the frame size. */
    class b_2(val width: Int, val height: Int, val count: Int, val windowMs: Long)

    /** [range] in milliseconds of the source. */
    class a_2(val id: ParcelUuid, val uri: Uri, val range: LongRange, val rotation: Rotation)
}
