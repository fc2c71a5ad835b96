/*
 * Builds an audio export thread around a buffer encoder and finish listener.
 */
package app.media.encoding

interface AudioThreadFactory {
    fun createAudioThread(
        audioEncoder: AudioExportThread.BufferEncoder,
        listener: AudioExportThread.AudioEncoderListener
    ): AudioExportThread
}
