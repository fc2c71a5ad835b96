package app.effects2

import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Size
import com.fenriro.sdk.core.AspectRatio
import kotlin.math.roundToInt

/**
 * The short side takes the resolution; the long side follows the aspect (width / height), both
 * rounded to even numbers as video encoders need.
 */
class MediaSizeResolverImpl : MediaSizeResolver {

    override fun resolveSize(resolution: Resolution.Preset, aspectRatio: AspectRatio): Size =
        resolveSizeForValue(resolution.size, aspectRatio)

    override fun resolveSizeForValue(resolution: Int, aspectRatio: AspectRatio): Size {
        val aspect = aspectRatio.aspect
        return if (aspect < 1.0) {
            Size(even(resolution.toDouble()), even(resolution / aspect))
        } else {
            Size(even(resolution * aspect), even(resolution.toDouble()))
        }
    }

    /**
     * The largest preset up to [resolution] whose portrait 9:16 size an AVC encoder of the device
     * accepts; [resolution] itself when the device lists no AVC encoder.
     */
    override fun resolvePreset(resolution: Resolution.Preset): Resolution.Preset {
        val encoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { it.isEncoder && MediaFormat.MIMETYPE_VIDEO_AVC in it.supportedTypes }
            .map { it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities }
        if (encoders.isEmpty()) return resolution
        return Resolution.Preset.values()
            .filter { it.size <= resolution.size }
            .lastOrNull { preset ->
                val size = resolveSize(preset, AspectRatio(9.0 / 16.0))
                encoders.any { it.isSizeSupported(size.width, size.height) }
            } ?: Resolution.Preset.values().first()
    }

    private fun even(value: Double): Int = (value / 2).roundToInt() * 2
}
