package app.media

/**
 * The PCM format of recorded audio, as in [RecordingParams].
 */
object RecordingConstants {
    val CHANNELS: Int = RecordingParams.getChannelCount()
    val SAMPLE_RATE: Int = RecordingParams.getAudioSampleRate()
    val BYTES_PER_SAMPLE: Int = RecordingParams.getBytesPerSample()
    val BLOCK_ALIGN: Int = CHANNELS * BYTES_PER_SAMPLE
}
