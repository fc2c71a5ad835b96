// Stand-in for the camera SDK's description of the texture its PiP compositor draws from.
package camera.capture

import android.util.Size

class PreviewSource(val textureId: Int, val size: Size)
