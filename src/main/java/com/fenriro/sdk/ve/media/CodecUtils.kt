/*
 * Video codec helpers that map a codec name to a video MIME type and estimate an input buffer size
 * from frame dimensions. They also split codec-specific data into initialization buffers using
 * ExoPlayer's AVC and HEVC config parsers.
 */
package com.fenriro.sdk.ve.media

import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.exoplayer2.video.AvcConfig
import com.google.android.exoplayer2.video.HevcConfig
import android.media.MediaFormat

internal object CodecUtils {
    private const val VIDEO_PREFIX = "video/"

    fun toMimeType(codecName: String): String {
        // Only "h264" is renamed, e.g. "h264" becomes "video/avc" and "hevc" becomes "video/hevc".
        return VIDEO_PREFIX + codecName.replace("h264", "avc")
    }

    fun estimateBufferSize(mime: String, width: Int, height: Int): Int {
        val (alignment, divisor) = when (mime) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> 16 to 2//Codecs are based on 16x16 macroblocks.
            MediaFormat.MIMETYPE_VIDEO_HEVC -> 1 to 4
            else -> 1 to 1
        }
        val alignedWidth = handleAlignment(alignment, width)
        val alignedHeight = handleAlignment(alignment, height)
        // For AVC at 1920x1080, the size is 1920 * 1088 * 3 / 4 = 1566720 bytes; HEVC divides by 8
        // without alignment.
        return alignedWidth * alignedHeight * 3 / (divisor * 2)
    }

    /**
     * Parse failures and other MIME types fall back to the raw csd as a single buffer.
     */
    fun getInitializationData(mime: String, csd: ByteArray): List<ByteArray> = runCatching {
        val csdBuffer = ParsableByteArray(csd)
        when (mime) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> AvcConfig.parse(csdBuffer).initializationData
            MediaFormat.MIMETYPE_VIDEO_HEVC -> HevcConfig.parse(csdBuffer).initializationData
            else -> listOf(csd)
        }
    }.getOrDefault(listOf(csd))

    /**
     * Rounds up to a multiple of exp, e.g. 1080 with 16 gives 1088.
     */
    private fun handleAlignment(exp: Int, value: Int) = value.let { (it + exp - 1) / exp } * exp
}
