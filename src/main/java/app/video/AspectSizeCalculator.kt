/*
 * Turns a resolution preset or a raw dimension plus an aspect ratio into an output Size with even
 * sides. When the license lacks FHD support, presets above HD are limited to HD. The preset-based
 * calls clamp first and then use the preset's size as the base dimension, while the raw-value call
 * skips clamping. computeSize picks a branch by aspect ratio. For very narrow or very wide ratios,
 * or a result with a zero side, it falls back to a size built from the provider's ratio in the
 * requested orientation.
 */
package app.video

import android.util.Size
import app.config.LicenseController
import app.effects.media.AspectRatioProvider
import app.effects2.MediaSizeResolver
import app.effects2.Resolution
import app.effects2.isVerticalOrientation
import app.effects2.withOrientation
import com.fenriro.sdk.core.AspectRatio
import kotlin.math.roundToInt

class AspectSizeCalculator(
    private val aspectRatioProvider: AspectRatioProvider
) : MediaSizeResolver {
    override fun resolveSize(resolution: Resolution.Preset, aspectRatio: AspectRatio): Size {
        return computeSize(baseResolution = clampResolution(resolution = resolution).size, requestedRatio = aspectRatio)
    }

    override fun resolveSizeForValue(resolution: Int, aspectRatio: AspectRatio): Size {
        return computeSize(baseResolution = resolution, requestedRatio = aspectRatio)
    }

    override fun resolvePreset(resolution: Resolution.Preset): Resolution.Preset {
        return clampResolution(resolution = resolution)
    }

    private fun hasPremiumAccess(): Boolean {
        return LicenseController.license.supportsFHD
    }

    private fun computeSize(baseResolution: Int, requestedRatio: AspectRatio): Size {
        val baseDimension = baseResolution.toDouble()
        // An aspect of exactly 0.0 counts as unset and is replaced by the provider's ratio.
        val requestedAspect = requestedRatio.aspect.takeIf { it != 0.0 } ?: aspectRatioProvider.provide().aspect
        // Fallback size from the provider's ratio turned to the requested orientation
        val sizeForRatio = lazy(LazyThreadSafetyMode.NONE) {
            computeSize(baseResolution, aspectRatioProvider.provide().withOrientation(requestedRatio.isVerticalOrientation()))
        }
        val dimensions = when {
            // Ratios at or below 0.5, and at or above 2.0, take a side length from the fallback
            // size instead of from the base dimension.
            requestedAspect <= 0.5 -> {
                val height = sizeForRatio.resolveLazySize().height.toDouble()
                requestedAspect * height to height
            }
            requestedAspect >= 1.0 -> {
                if (requestedAspect >= 2.0) {
                    val width = sizeForRatio.resolveLazySize().width.toDouble()
                    width to width / requestedAspect
                } else {
                    // Between 1 and 2 the base becomes the height: base 720 and aspect 16/9 give
                    // 1280x720.
                    val height = baseDimension
                    val width = height * requestedAspect
                    width to height
                }
            }
            else -> {
                // Between 0.5 and 1 the base becomes the width: base 720 and aspect 9/16 give
                // 720x1280.
                val width = baseDimension
                val height = width / requestedAspect
                width to height
            }
        }

        val resolvedSize = Size(
            (dimensions.first.roundToInt()).makeEven(),
            (dimensions.second.roundToInt()).makeEven()
        )
        // A side that rounds to zero, for example from a base of 0, makes the fallback size the
        // result.
        return if (resolvedSize.width == 0 || resolvedSize.height == 0) {
            sizeForRatio.resolveLazySize()
        } else {
            resolvedSize
        }
    }

    private fun Lazy<Size>.resolveLazySize() = this.value

    private fun clampResolution(resolution: Resolution.Preset): Resolution.Preset {
        // Relies on the presets' ordering, so any preset ordered above HD becomes HD without FHD
        // support.
        return if (!hasPremiumAccess() && resolution > Resolution.Preset.HD) {
            Resolution.Preset.HD
        } else {
            resolution
        }
    }

    /**
     * Rounds odd values up by one: 721 becomes 722, while 720 and 0 stay as they are.
     */
    private fun Int.makeEven() = this + (if (this % 2 == 1) 1 else 0)
}
