/*
 * Holds the format fields read from a WAV fmt chunk; only audioFormat is public.
 */
package app.media

data class WavHeader(
    val audioFormat: Short,
    private val channelsCount: Short,
    private val sampleRate: Int,
    private val bitsPerSample: Short,
) {
    companion object
}
