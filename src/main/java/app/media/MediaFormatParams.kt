/*
 * Describes a MediaFormat in one line: MIME, profile, the first encoder among codecs that accepts
 * the format, I-frame interval and bitrate. From Android Q it also reports whether that encoder is
 * hardware accelerated. The defaulted typed getters used here exist only from Q, so below Q the
 * profile shows "unknown" and the interval and bitrate show as missing.
 */
package app.media

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build

/**
 * Short description for a MediaFormat
 */
data class MediaFormatParams(
    private val mediaFormat: MediaFormat,
    private val codecs: List<MediaCodecInfo>
) {

    /**
     * An encoder counts only if its capabilities for the format's MIME accept the whole format; a
     * codec that throws for that MIME counts as not matching.
     */
    private fun findEncoder() = codecs.firstOrNull { codecInfo ->
        codecInfo.isEncoder && runCatching {
            codecInfo.getCapabilitiesForType(getMime())?.isFormatSupported(mediaFormat) == true
        }.getOrDefault(false)
    }

    private fun findCapabilities() = findEncoder()?.getCapabilitiesForType(getMime())

    /**
     * Divides by 1024*1024 and prints two decimals in the default locale, so 4194304 becomes "4.00
     * Mbs".
     */
    private fun Int?.formatMegabytes() = if (this == null) {
        "unknown"
    } else {
        "%.2f Mbs".format(this.toFloat() / (1024 * 1024))
    }

    fun getMime(): String? = mediaFormat.getString(MediaFormat.KEY_MIME)
    private fun getIFrameInterval(): String? {
        var iFrameInterval: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The key may hold a float or an int, and a read of the wrong type throws. A failed or
            // -1 float read therefore falls back to an integer read, so a stored int 2 gives "2".
            iFrameInterval =
                runCatching { mediaFormat.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL, -1f) }.getOrNull().let { interval ->
                    if (interval == null || interval == -1f) {
                        "unknown"
                    } else {
                        interval.toString()
                    }
                }
            if (iFrameInterval == "unknown") {
                iFrameInterval =
                    runCatching { mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1) }.getOrNull()
                        .let { interval ->
                            if (interval != null && interval != -1) {
                                interval.toString()
                            } else {
                                "unknown"
                            }
                        }
            }
        }
        return iFrameInterval
    }

    fun getBitrate(): Int? {
        var bitRate: Int? = null
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A missing key gives -1, and a read that throws leaves null.
                bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE, -1)
            }
        }
        return bitRate
    }
    fun getProfile(): String {
        var profile = "unknown"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                mediaFormat.getInteger(MediaFormat.KEY_PROFILE, -1)
            )
                .firstOrNull { it != -1 }?.let {
                    profile = it.toString()
                }
        }
        return profile
    }

    fun describe(): String {
        return buildString {
            findCapabilities()
            val encoder = findEncoder()
            val bitrate = getBitrate()
            append("mime")
            append(" = ")
            append(getMime())
            append("; profile")
            append(" = ")
            append(getProfile())
            append("; name")
            append(" = ")
            append(encoder?.name)
            append("; i-frame-interval")
            append(" = ")
            append(getIFrameInterval())
            append("; bitrate")
            append(" = ")
            append(bitrate.formatMegabytes())

            // isHardwareAccelerated exists only from Q; a missing encoder prints "null".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                append("; hardwareAccelerated")
                append(" = ")
                append(encoder?.isHardwareAccelerated)
            }
        }
    }

}
