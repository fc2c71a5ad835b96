/*
 * Translates app-side parameter types into SDK types and builds SDK-backed players. Both player
 * builders create an SDK configuration from the size and wrap the result in EffectPlayerWrapper
 * with a new EffectConfigParser; only the live builder also sets the face limit and
 * SYNCHRONOUS_WHEN_EFFECT_LOADED consistency. Frame conversion picks one of three FullImageData
 * layouts by the params' type, with camera orientation mapped degree for degree. The remaining
 * mappers are thin public entry points over private extension functions.
 */
package app.effects

import android.content.Context
import android.util.Size
import app.effects2.EffectConfigParser
import app.effects2.EffectPlayer2
import app.params.PixelFormatType
import app.params.ProcessImageParams2
import app.render.RenderMode
import app.params.TouchParams
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.effect_player.CameraOrientation
import com.fenriro.sdk.effect_player.ConsistencyMode
import com.fenriro.sdk.effect_player.ProcessImageParams
import com.fenriro.sdk.types.FullImageData
import com.fenriro.sdk.types.PixelFormat
import com.fenriro.sdk.types.PixelRect
import com.fenriro.sdk.types.Touch

object ParamsMapper {

    /**
     * Resource access is built from the app's asset manager and files directory;
     * createFaceArProcessor uses it.
     */
    fun createResourceProvider(context: Context) = ResourceProvider(context.assets, context.filesDir)

    fun createPlayer(size: Size, maxFaces: Int): EffectPlayer2 {
        val effectPlayerConfiguration = com.fenriro.sdk.effect_player.c_2.a(
            size.width,
            size.height
        )
        // Fails fast with IllegalStateException when the SDK factory returns null.
        val effectPlayer = com.fenriro.sdk.effect_player.b_2.a(effectPlayerConfiguration) ?: throw IllegalStateException("Instance must be initialized!")
        effectPlayer.setMaxFaces(maxFaces)
        effectPlayer.setRenderConsistencyMode(ConsistencyMode.SYNCHRONOUS_WHEN_EFFECT_LOADED)

        return EffectPlayerWrapper(effectPlayer, EffectConfigParser())
    }

    /**
     * Unlike createPlayer, this calls neither setMaxFaces nor setRenderConsistencyMode on the new
     * player.
     */
    fun createOfflinePlayer(size: Size, maxFaces: Int): EffectPlayer2 {
        val effectPlayerConfiguration = com.fenriro.sdk.effect_player.c_2.a(
            size.width,
            size.height
        )
        val effectPlayer = com.fenriro.sdk.effect_player.b_2.a(effectPlayerConfiguration) ?: throw IllegalStateException("EffectPlayer for offline video must be initialized!")
        return EffectPlayerWrapper(effectPlayer, EffectConfigParser())
    }

    fun createFaceArProcessor(context: Context, faceArToken: String): FaceArSdkInitializer {
        return FaceArSdkInitializer(context, createResourceProvider(context), faceArToken)
    }

    fun mapTouch(touchParams: TouchParams): Touch {
        return touchParams.toTouch()
    }

    fun mapPixelFormat(pixelFormatType: PixelFormatType): PixelFormat {
        return pixelFormatType.pixelFormat
    }

    fun mapProcessImageParams(processImageParams: ProcessImageParams2): ProcessImageParams {
        return processImageParams.toProcessImageParams()
    }

    fun toFullImageData(fullImageDataParams: FullImageDataParams): FullImageData {
        // Exhaustive over the three frame kinds: pushed frames may be planar, video frames are one
        // packed plane, and high-quality photos carry a whole image.
        return when (fullImageDataParams.type) {
            FullImageDataParams.a_2.PUSH_FRAME -> fullImageDataParams.toPlanarImageData()
            FullImageDataParams.a_2.PLAY_VIDEO -> fullImageDataParams.toSizedImageData()
            FullImageDataParams.a_2.HQ_PHOTO -> fullImageDataParams.toRgbImageData()
        }
    }

    private fun TouchParams.toTouch(): Touch {
        return Touch(x, y, id)
    }

    private fun FullImageDataParams.toRgbImageData(): FullImageData {
        // The photo path keeps the source image together with the face orientation.
        return FullImageData(image, FullImageData.Orientation(fenriroCameraOrientation, isRequireMirroring, faceOrientation))
    }

    /**
     * Assumes tightly packed 4-byte pixels, e.g. width 720 gives a row stride of 2880 bytes; face
     * orientation is fixed at 0 for video frames.
     */
    private fun FullImageDataParams.toSizedImageData(): FullImageData {
        return FullImageData(
            plane0,
            Size(width, height),
            width * 4,
            FullImageData.Orientation(fenriroCameraOrientation, isRequireMirroring, 0)
        )
    }

    private fun FullImageDataParams.toPlanarImageData(): FullImageData {
        // A pixelFormat of 1 selects the single-plane constructor, which uses only plane0 and
        // rowStride0; any other value passes all three planes with their row and pixel strides.
        return if (pixelFormat == 1) {
            FullImageData(
                plane0,
                Size(width, height),
                rowStride0,
                FullImageData.Orientation(fenriroCameraOrientation, isRequireMirroring, faceOrientation)
            )
        } else {
            FullImageData(
                Size(width, height),
                plane0, plane1, plane2,
                rowStride0, rowStride1, rowStride2,
                pixelStride0, pixelStride1, pixelStride2,
                FullImageData.Orientation(fenriroCameraOrientation, isRequireMirroring, faceOrientation)
            )
        }
    }

    /**
     * Maps each of the five app formats onto the SDK format of the same name.
     */
    private val PixelFormatType.pixelFormat: PixelFormat
        get() = when (this) {
            PixelFormatType.RGB -> PixelFormat.RGB
            PixelFormatType.RGBA -> PixelFormat.RGBA
            PixelFormatType.BGR -> PixelFormat.BGR
            PixelFormatType.BGRA -> PixelFormat.BGRA
            PixelFormatType.ARGB -> PixelFormat.ARGB
        }

    private fun ProcessImageParams2.toProcessImageParams(): ProcessImageParams {
        val enabled = enabled
        // Null user areas become an empty list; each area is copied into a PixelRect with the same
        // x, y, width and height.
        val acneUserAreas = acneUserAreas?.map { PixelRect(it.x, it.y, it.width, it.height) } ?: emptyList()
        val axisRotationAngles = null

        // The SDK params get a mutable list holding only the acne areas, and axis rotation angles
        // are always passed as null.
        val acneOrAxisLines : MutableList<PixelRect> = mutableListOf()
        acneOrAxisLines.addAll(acneUserAreas)

        return ProcessImageParams(enabled, acneOrAxisLines, axisRotationAngles)
    }

    /**
     * Maps the core-params orientation to the effect-player enum with the same angle.
     */
    private val FullImageDataParams.fenriroCameraOrientation: CameraOrientation
        get() = when (cameraOrientation) {
            com.fenriro.sdk.core.params.CameraOrientation.DEG_0 -> CameraOrientation.DEG_0
            com.fenriro.sdk.core.params.CameraOrientation.DEG_90 -> CameraOrientation.DEG_90
            com.fenriro.sdk.core.params.CameraOrientation.DEG_180 -> CameraOrientation.DEG_180
            com.fenriro.sdk.core.params.CameraOrientation.DEG_270 -> CameraOrientation.DEG_270
        }

    /**
     * Three modes map by name; DEFAULT_SYNCHRONOUS_WHEN_TRACKING maps to
     * SYNCHRONOUS_WHEN_EFFECT_LOADED, the mode createPlayer sets on new live players.
     */
    fun toConsistencyMode(consistencyMode: RenderMode): ConsistencyMode {
        return when (consistencyMode) {
            RenderMode.SYNCHRONOUS -> ConsistencyMode.SYNCHRONOUS
            RenderMode.ASYNCHRONOUS_CONSISTENT -> ConsistencyMode.ASYNCHRONOUS_CONSISTENT
            RenderMode.ASYNCHRONOUS_INCONSISTENT -> ConsistencyMode.ASYNCHRONOUS_INCONSISTENT
            RenderMode.DEFAULT_SYNCHRONOUS_WHEN_TRACKING -> ConsistencyMode.SYNCHRONOUS_WHEN_EFFECT_LOADED
        }
    }
}
