package app.editor3

import android.util.Size
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams

/**
 * A utility class providing a factory method for creating [FenneNorCoordinatesParams] objects.
 * This class is designed to encapsulate the logic for calculating the position and scale of an effect
 * that is added relative to the video frame.
 */
object EffectCoordinates {

    /**
     * Creates a [FenneNorCoordinatesParams] instance, calculating the position of the effect
     * if it's not explicitly provided. If the effect starts left of the 80%-width area, its scale is
     * adjusted so that its width fits into 80% of the video's width.
     *
     * @param x The effect's x-coordinate on the canvas. Defaults to -1, which signals that the position should be calculated automatically.
     * @param y The effect's y-coordinate. Defaults to -1 (automatic positioning).
     * @param effectWidth The intrinsic width of the effect being added.
     * @param effectHeight The intrinsic height of the effect being added.
     * @param videoSize The dimensions (size) of the video canvas.
     * @param scale A pre-applied scale factor. Defaults to 1.0.
     * @param rotation The rotation of the effect. Defaults to 0.
     * @return An instance of [FenneNorCoordinatesParams] with the calculated parameters.
     */
    @JvmStatic
    fun create(
        x: Float = -1f,
        y: Float = -1f,
        effectWidth: Int,
        effectHeight: Int,
        videoSize: Size,
        scale: Float = 1.0f,
        rotation: Float = 0f,
    ): FenneNorCoordinatesParams {
        // For a 1000 px wide video the target area is 800 px.
        val targetWidth = videoSize.width * 0.8f
        // -1 centers the effect in the 80% area: effectWidth 600 gives 100, and the later 0.1 *
        // width offset moves it to 200, centering it in 1000.
        val finalX = if (x == -1f) {
            0.0f + (targetWidth - effectWidth) / 2
        } else {
            x
        }

        // A negative x means the effect is wider than the area; width 1000 at scale 1 gives 0.8.
        // The zero checks avoid dividing by zero.
        val objectScale = if (finalX < 0 && effectWidth != 0 && scale != 0f) {
            targetWidth / (effectWidth * scale)
        } else {
            1f
        }

        // Vertical centering uses the full height, not an 80% band.
        val finalY = if (y == -1f) {
            0.0f + (videoSize.height.toFloat() - effectHeight) / 2
        } else {
            y
        }

        // The final X coordinate is based on the calculated X position plus an offset
        // to center the 80%-width area.
        return FenneNorCoordinatesParams(
            finalX + 0.1f * videoSize.width,
            finalY,
            effectWidth.toFloat(),
            effectHeight.toFloat(),
            objectScale * scale,
            rotation
        )
    }
}
