/*
 * Wraps a fixed AspectRatio as one case of a sealed mode.
 */
package app.editor3

import com.fenriro.sdk.core.AspectRatio

sealed class AspectRatioMode {
    data class Fixed(
        val aspectRatio: AspectRatio
    ) : AspectRatioMode()
}
