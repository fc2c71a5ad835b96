package app.camera2

import android.content.ComponentCallbacks
import app.camera.TranscribeResponse

/**
 * Looks up TranscribeResponse on every invoke; this class keeps no result.
 */
class KoinInjectTenthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> TranscribeResponse {
    override fun invoke(): TranscribeResponse =
        qt.a_2.a(callbacks).c(TranscribeResponse::class, qualifier, parameters)
}
