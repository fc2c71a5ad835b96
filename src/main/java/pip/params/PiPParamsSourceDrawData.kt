/*
 * Where one source is drawn: a target rectangle and an optional shape.
 */
package pip.params

import android.graphics.Rect
import android.graphics.drawable.shapes.Shape

data class PiPParamsSourceDrawData(val rect: Rect, val shape: Shape?)
