package app.camera

import android.util.Size
import app.camera.domain.PipLayoutSettings

/**
 * The PiP layouts offered for a camera surface of the given size and rotation.
 */
interface PipLayoutProvider {
    fun provide(size: Size, rotation: Int): List<PipLayoutSettings>
}
