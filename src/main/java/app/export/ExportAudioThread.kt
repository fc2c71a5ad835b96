/*
 * Runs audio export on its own thread: an e_2 built from the clips and the per-UUID AudioStage map
 * passes each frame to a callback that feeds the BufferEncoder, and run() then stops the encoder
 * and tells the listener.
 */
package app.export

import android.content.Context
import android.os.ParcelUuid
import app.media.encoding.AudioExportThread
import app.media.encoding.AudioExportThread.BufferEncoder
import app.media.encoding.AudioExportThread.AudioEncoderListener
import app.media.encoding.AudioFrameSink
import app.music.MusicEffect
import app.ui2.TimeUtils
import com.fenriro.sdk.ve.media.e_2
import com.fenriro.sdk.ve.media.AudioStage

internal class ExportAudioThread(
    context: Context,
    audios: List<MusicEffect>,
    private val encoder: BufferEncoder,
    private val listener: AudioEncoderListener,
    private val audioFormatters: Map<ParcelUuid, AudioStage>
) : Thread("ExportAudioThread"), AudioExportThread {
    /**
     * Built on first use, so calling stopThread() before run() also constructs it.
     */
    private val audioEncoder: e_2 by lazy {
        e_2(
            context,
            audios,
            {
                // Rewinding lets the encoder read the whole buffer; seconds become microseconds
                // (1.5 s gives 1,500,000), and the frame is released only after encoding.
                it.buffer.rewind()
                encoder.encodeBuffer(it.buffer, TimeUtils.secondsToMicros(it.timestampSec.toDouble()))
                it.release()
            },
            audioFormatters,
        )
    }

    override fun getEncoder(): AudioFrameSink? = null

    override fun stopThread() = audioEncoder.i()

    override fun run() {
        audioEncoder.e()
        // If e() throws, neither the encoder stop nor the listener call runs.
        encoder.stopEncoding()
        listener.onAudioEncodingFinished()
    }
}
