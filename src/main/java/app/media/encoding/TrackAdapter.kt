package app.media.encoding

import android.os.ParcelUuid
import app.media.TimedBuffer

/**
 * Audio for an encoder from the frames delivered for [tracks]: each frame of one of them goes to
 * the audio encoder as it comes; frames of other tracks are dropped.
 */
class TrackAdapter(private val tracks: List<TrackInput>) : AudioThreadFactory {

    override fun createAudioThread(
        audioEncoder: AudioExportThread.BufferEncoder,
        listener: AudioExportThread.AudioEncoderListener
    ): AudioExportThread = object : AudioExportThread {
        private val ids = tracks.map { it.trackId }.toSet()
        private var stopped = false

        private val sink = AudioFrameSink { id: ParcelUuid, frame: TimedBuffer ->
            synchronized(this) {
                if (!stopped && id in ids) {
                    audioEncoder.encodeBuffer(frame.buffer, (frame.timestampSec.toDouble() * 1_000_000).toLong())
                }
            }
        }

        override fun getEncoder(): AudioFrameSink = sink

        override fun stopThread() {
            synchronized(this) {
                if (stopped) return
                stopped = true
            }
            audioEncoder.stopEncoding()
            listener.onAudioEncodingFinished()
        }

        override fun join() = Unit
    }
}
