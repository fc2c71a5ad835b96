/*
 * Decodes one audio source through decoders obtained from decodersProvider and pushes each buffer
 * out through onFrameAvailable, tagged with the source uuid. The decoder listener trims each
 * buffer to its decoded size, advances presentationTime to the buffer's end and wraps it in a
 * reference-counted AudioFrame. Dropping the last reference to a frame calls releaseBuffer with
 * its index. updatePlaybackState drives play on the first decoder and emits an empty marker frame
 * on state changes. seek, finish, stop and release2 change the shared volatile state that both of
 * these paths read.
 */
package app.video.export

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import app.editor2.BufferUtils
import app.effects.media.Rational
import app.media.SimpleAudioSamplesHolder
import app.media.TimedBuffer
import com.fenriro.sdk.ve.media.AudioDecoder
import com.fenriro.sdk.ve.media.BufferQueue
import com.fenriro.sdk.ve.media.Player
import com.fenriro.sdk.ve.media.c_2
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class AudioFrameSource(
    context: Context,
    val uuid: ParcelUuid,
    val sourceUri: Uri,
    outputFormat: AudioDecoder.Format,
    decodersProvider: c_2,
    private val onFrameAvailable: (AudioFrameParams) -> Unit
) {
    val isStopped: Boolean
        get() = stopped

    /**
     * Bytes per sample per channel; with the channel count it sizes each decoded buffer.
     */
    private val bytesPerFrame = BufferUtils.bytesPerFrame(outputFormat.format)

    @Volatile
    private var stopped = false

    @Volatile
    private var playbackState: Player.PlaybackState? = null

    /**
     * End time of the last delivered buffer; it stamps the empty marker frame sent by
     * updatePlaybackState.
     */
    @Volatile
    private var presentationTime: Rational = Rational()

    @Volatile
    private var bufferQueueListener: BufferQueue.a_2? = null

    @Volatile
    var bufferQueueStatus: Int = 0
        private set

    /**
     * Once stopped or finished, this returns FINISHED without calling play, so the source is not
     * restarted.
     */
    private fun startPlaybackIfNotPending(): Player.PlaybackState {
        if (stopped || playbackState == Player.PlaybackState.FINISHED) {
            return Player.PlaybackState.FINISHED
        }

        val newStatus = getFirstDecoder().play()
        return newStatus
    }

    private fun getFirstDecoder(): AudioDecoder {
        return decoders.first()
    }

    /**
     * Emits a zero-length frame at presentationTime on any change to a state other than PAUSED.
     * After seek resets the state to null, any result counts as a change, while repeating the same
     * state emits nothing.
     */
    fun updatePlaybackState(): Player.PlaybackState {
        val newState = startPlaybackIfNotPending()
        if (newState != playbackState) {
            if (newState != Player.PlaybackState.PAUSED) {
                val frameParams = AudioFrameParams(
                    uuid = uuid,
                    data = SimpleAudioSamplesHolder(
                        timestampSec = presentationTime,
                        buffer = ByteBuffer.allocate(0)
                    )
                )
                onFrameAvailable(frameParams)
            }
        }
        playbackState = newState
        return newState
    }

    /**
     * Does not set stopped, so release2 may still pause the decoders afterwards.
     */
    fun finish() {
        playbackState = Player.PlaybackState.FINISHED
        for (decoder in decoders) {
            decoder.pause()
        }
    }

    /**
     * Setting stopped before clearing makes the listener drop any buffer that arrives afterwards,
     * and it turns a later release2 into a no-op.
     */
    fun stop() {
        stopped = true
        for (decoder in decoders) {
            decoder.clear()
        }
    }

    fun releaseBuffer(index: Int) {
        getFirstDecoder().setVolume(index)
    }

    /**
     * Pauses the decoders only if neither stop nor an earlier release2 has run.
     */
    fun release2() {
        if (stopped) return
        stopped = true
        for (decoder in decoders) {
            decoder.pause()
        }
    }

    private val decoderListener = object : AudioDecoder.b_2 {
        override fun a(
            format: AudioDecoder.Format,
            dataIndex: Int,
            data: ByteBuffer,
            presentationTimeSec: Rational,
            frameCount: Int
        ) {
            // An empty buffer, or one arriving after a stop, goes back by index through the same
            // setVolume call that releaseBuffer makes, and nothing is emitted.
            if (frameCount == 0 || isStopped) {
                getFirstDecoder().setVolume(dataIndex)
                return
            }
            data.rewind()
            // With 1024 frames, 2 channels and bytesPerFrame 2, the limit is 4096. rewind first
            // sets the position to 0, so the frame spans exactly the decoded bytes.
            data.limit(frameCount * format.channelCount * bytesPerFrame)

            // Adds frameCount over sampleRate: 1024 frames at 44100 Hz add 1024/44100.
            presentationTime = presentationTimeSec.plus(
                Rational(
                    frameCount.toLong(),
                    format.sampleRate.toLong()
                )
            )
            // The frame carries the buffer's start time, whereas presentationTime now holds its
            // end.
            val frame = AudioFrame(
                timestampSec = presentationTimeSec,
                buffer = data,
                dataIndex = dataIndex
            )
            onFrameAvailable(AudioFrameParams(uuid, frame))
        }

        // Stores the status before forwarding it, so readers of bufferQueueStatus see it even when
        // no listener is set.
        override fun onBufferQueueStatusUpdated(newStatus: Int) {
            bufferQueueStatus = newStatus
            bufferQueueListener?.onBufferQueueStatusUpdated(newStatus)
        }
    }

    // Initialized after the listener it is given
    private val decoders = decodersProvider.a(
        context,
        sourceUri,
        null,
        decoderListener,
        outputFormat,
        false
    )

    /**
     * Converts seconds to microseconds, truncated: 1.5 s gives 1,500,000. Only the first decoder
     * seeks, and the null state makes the next updatePlaybackState emit a marker.
     */
    fun seek(frameSec: Rational) {
        playbackState = null
        val firstDecoder = getFirstDecoder()
        firstDecoder.seekTo((frameSec.toDouble() * TimeUnit.SECONDS.toMicros(1L)).toLong())
    }

    fun setBufferQueueListener(listener: BufferQueue.a_2?) {
        bufferQueueListener = listener
    }

    /**
     * Copies of a frame share one counter and one dataIndex, so the index goes back only after
     * every copy is released. Being an inner class lets release reach releaseBuffer on the owning
     * source.
     */
    inner class AudioFrame(
        override val timestampSec: Rational,
        override val buffer: ByteBuffer,
        private val dataIndex: Int,
        private val refCount: AtomicInteger = AtomicInteger(1)
    ) : TimedBuffer {

        override fun createCopy(
            timestampSec: Rational,
            buffer: ByteBuffer
        ): AudioFrame {
            refCount.incrementAndGet()
            return AudioFrame(
                timestampSec = timestampSec,
                buffer = buffer,
                dataIndex = dataIndex,
                refCount = refCount
            )
        }

        /**
         * An original plus one copy count 2, then 1, then 0, and releaseBuffer runs once; extra
         * releases push the count below zero, so it never runs again.
         */
        override fun release() {
            val newRefCount = refCount.decrementAndGet()
            if (newRefCount == 0) {
                releaseBuffer(dataIndex)
            }
        }
    }
}
