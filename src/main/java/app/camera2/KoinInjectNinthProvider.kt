package app.camera2

import android.content.ComponentCallbacks
import app.camera.RecordingMode

/**
 * Looks up RecordingMode on every invoke; this class keeps no result.
 */
class KoinInjectNinthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> RecordingMode {
    override fun invoke(): RecordingMode =
        qt.a_2.a(callbacks).c(RecordingMode::class, qualifier, parameters)
}
