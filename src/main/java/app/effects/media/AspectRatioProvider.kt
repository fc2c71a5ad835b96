/*
 * Supplies an aspect ratio each time provide is called.
 */
package app.effects.media

import com.fenriro.sdk.core.AspectRatio

interface AspectRatioProvider {
    fun provide(): AspectRatio
}
