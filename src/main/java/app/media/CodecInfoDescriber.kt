/*
 * Builds a one-line summary of a codec for one MIME type. The summary holds the codec name, each
 * profile-level pair formatted by the format() extension, and the supported video frame-rate
 * range; a codec that rejects the type gets a no-support notice instead.
 */
package app.media

import android.media.MediaCodecInfo

/**
 * Short description for a codec
 */
class CodecInfoDescriber(
    private val mediaCodec: MediaCodecInfo,
    private val mimeType: String
) {
    @Suppress("TooGenericExceptionCaught")
    fun describe() = try {
        // getCapabilitiesForType throws IllegalArgumentException for a type the codec does not
        // handle, and that exception selects the NO SUPPORT text.
        val capabilities = mediaCodec.getCapabilitiesForType(mimeType)
        val profileLevels = capabilities.profileLevels.map { it.format() }.toString()
        val frameRates = capabilities.videoCapabilities.supportedFrameRates.toString()
        "${mediaCodec.name}: profiles = $profileLevels; frameRates = $frameRates"
    } catch (e: IllegalArgumentException) {
        "${mediaCodec.name}. NO SUPPORT!"
    }
}
