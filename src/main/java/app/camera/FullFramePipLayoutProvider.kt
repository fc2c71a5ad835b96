package app.camera

import android.util.Size
import app.camera.domain.PipLayoutSettings
import com.fenriro.sdk.ve.R
import pip.params.PiPParamsComposition

/**
 * The camera's draw sources hold only the camera itself, so the one layout it can draw is the
 * camera over the whole surface, whatever its size and rotation.
 */
class FullFramePipLayoutProvider : PipLayoutProvider {
    override fun provide(size: Size, rotation: Int): List<PipLayoutSettings> =
        listOf(PipLayoutSettings(PiPParamsComposition.DEFAULT, R.drawable.placeholder_icon, R.string.pip_layout_full_screen))
}
