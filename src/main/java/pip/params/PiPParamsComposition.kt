/*
 * Picture-in-picture layout: a list of sources, each placed by its own callback.
 */
package pip.params

import android.graphics.Rect

data class PiPParamsComposition(val params: List<PiPParamsItem>) {

    /**
     * DEFAULT ignores the main size, so a 1080x1920 draw size yields Rect(0, 0, 1080, 1920) and no
     * shape.
     */
    companion object {
        // Single camera source drawn over the whole draw area
        val DEFAULT =
            PiPParamsComposition(
                listOf(
                    PiPParamsItem(Scaler.CAMERA) { drawSize, _ ->
                        PiPParamsSourceDrawData(Rect(0, 0, drawSize.width, drawSize.height), null)
                    }
                )
            )
    }
}
