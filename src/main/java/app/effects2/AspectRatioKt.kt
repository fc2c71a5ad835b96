/*
 * Classifies aspect ratios as vertical and inverts them to match an orientation.
 */
package app.effects2

import com.fenriro.sdk.core.AspectRatio

internal fun AspectRatio.withOrientation(vertical: Boolean): AspectRatio {
    return when {
        isVerticalOrientation() && vertical -> this
        // Exactly one side is vertical, so the ratio is inverted: 16/9 becomes 9/16.
        isVerticalOrientation() || vertical -> AspectRatio(1 / aspect)
        else -> this
    }
}

internal fun AspectRatio.isVerticalOrientation(): Boolean {
    return aspect < 1
}
