package app.media

/** Video codecs in the order they are tried; each config falls back to the next one. */
enum class CodecConfig(vararg val codecs: VideoCodec) {
    HEVC(VideoCodec.H265_MAIN, VideoCodec.H264_HIGH, VideoCodec.H264_BASELINE),
    AVC_PROFILES(VideoCodec.H264_HIGH, VideoCodec.H264_MAIN, VideoCodec.H264_BASELINE),
    BASELINE(VideoCodec.H264_BASELINE);

    val mimeTypes: Array<String>
        get() = codecs.map { it.mimeType }.distinct().toTypedArray()

    companion object {
        @JvmStatic
        fun fromPreference(useHevc: Boolean) = if (useHevc) HEVC else AVC_PROFILES

        fun create(useHevc: Boolean) = fromPreference(useHevc)

        @JvmStatic
        fun fallback(config: CodecConfig) = values().getOrElse(config.ordinal + 1) { config }
    }
}
