package app.media.encoding

/**
 * Audio for an encoder from the frames delivered for [tracks]: an [AudioEncoder] thread mixes them
 * (the others quieter when one is primary) and encodes the mix.
 */
class TrackAdapter(private val tracks: List<TrackInput>) : AudioThreadFactory {

    override fun createAudioThread(
        audioEncoder: AudioExportThread.BufferEncoder,
        listener: AudioExportThread.AudioEncoderListener
    ): AudioExportThread = AudioEncoder.create(audioEncoder, listener, tracks)
}
