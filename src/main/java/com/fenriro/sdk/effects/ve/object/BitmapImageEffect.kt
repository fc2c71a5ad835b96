/*
 * A BitmapEffect reported as type 10, so its drawing and quad handling come from BitmapEffect
 * while its type differs.
 */
package com.fenriro.sdk.effects.ve.`object`

import android.graphics.Bitmap
import com.fenriro.sdk.core.effects.TranscribeResponse
import java.util.UUID

/**
 * A still picture placed on the video.
 */
class BitmapImageEffect(
    customUUID: UUID,
    bitmap: Bitmap,
    transcribeResponse: TranscribeResponse
) : BitmapEffect(customUUID, bitmap, transcribeResponse) {
    override val type: Int
        get() = 10

    /**
     * Overridden so the export copy stays a BitmapImageEffect with type 10, on a quad of its own.
     */
    override fun provide() = BitmapImageEffect(uuid, bitmap, params.copyQuad())
}
