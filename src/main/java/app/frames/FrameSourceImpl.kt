/*
 * Keeps at most one AudioRecord and one writer thread at a time, linked by the volatile recording
 * flag; release clears that flag to stop the thread. Each chunk read is kept as a fresh copy
 * behind pixels, and isAvailable reports whether recording is running. Failures at start or while
 * reading go to the error callback and are not thrown.
 */
package app.frames

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.draft2.DraftManager
import app.json.ErrorCallback
import app.json.FrameSource
import com.fenriro.sdk.ve.media.b0_2
import java.io.File
import java.io.FileOutputStream

/**
 * Voice recorder: mono 16-bit PCM from the microphone into a WAV file in the current draft's dir.
 * prepare makes a new file, postDelayed records on its own thread for at most the given time and
 * then calls back, release stops the recording and finishes the file.
 */
internal class FrameSourceImpl(
    private val context: Context,
    private val draftManager: DraftManager
) : FrameSource {

    private var errorCallback: ErrorCallback? = null
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Set by the caller's thread, cleared by release or by the writer thread on error, and read in
     * the writer loop, so it must be volatile.
     */
    @Volatile
    private var recording = false
    @Volatile
    private var lastBuffer = ByteArray(0)

    override var file: File = File("")
        private set

    override val width: Int = SAMPLE_RATE

    override val frameCount: Int = 1

    override val pixels: ByteArray
        get() = lastBuffer

    override val isAvailable: Boolean
        get() = recording

    override fun setListener(errorCallback: ErrorCallback?) {
        this.errorCallback = errorCallback
    }

    override fun prepare() {
        // Finishes any earlier recording before the file name changes.
        release()
        // Each call gets a new name from elapsedRealtime, such as voice_record_123456.wav.
        file = File(draftManager.current.value.dir, "voice_record_${SystemClock.elapsedRealtime()}.wav")
    }

    override fun postDelayed(duration: Long, callback: () -> Unit) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("RECORD_AUDIO is not granted")
            }
            // Mono 16-bit audio at 44100 Hz is 88200 bytes a second, so a 5000 ms duration writes
            // about 441000 bytes.
            val bufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize
            )
            // A recorder that fails to start is released here, and audioRecord stays unset, so
            // release() finds nothing to stop.
            try {
                record.startRecording()
            } catch (e: Exception) {
                record.release()
                throw e
            }
            audioRecord = record
            recording = true
            // Captured once, so the thread keeps writing to this file even if file changes later.
            val output = file
            thread = Thread {
                // The limit is counted from the thread's start, and a blocking read can run
                // slightly past it.
                val endAt = SystemClock.elapsedRealtime() + duration
                val buffer = ByteArray(bufferSize)
                try {
                    FileOutputStream(output).use { out ->
                        while (recording && SystemClock.elapsedRealtime() < endAt) {
                            val read = record.read(buffer, 0, buffer.size)
                            // A negative count is an AudioRecord error code; throwing ends
                            // recording through the catch below.
                            if (read < 0) throw IllegalStateException("AudioRecord read error $read")
                            out.write(buffer, 0, read)
                            // A fresh copy each time, so readers of pixels never see the buffer
                            // while it is refilled.
                            lastBuffer = buffer.copyOf(read)
                        }
                    }
                    // Runs on the recorder thread, and only when time ran out; a stop by release
                    // skips the callback.
                    if (recording) callback()
                } catch (e: Exception) {
                    recording = false
                    errorCallback?.onError(e)
                }
            }.apply { start() }
        } catch (e: Exception) {
            recording = false
            errorCallback?.onError(e)
        }
    }

    override fun release() {
        // Without a recorder there is nothing to stop, so a repeated release, or one before
        // recording, returns at once.
        val record = audioRecord ?: return
        recording = false
        // Joining waits until the output stream is closed. It is skipped when release runs on the
        // recorder thread itself, as from the callback, because that join would never return.
        thread?.takeIf { it != Thread.currentThread() }?.join()
        thread = null
        try {
            record.stop()
        } catch (e: IllegalStateException) {
            // stop throws when the recorder is not recording; the error is reported and the
            // recorder is still released.
            errorCallback?.onError(e)
        }
        record.release()
        audioRecord = null
        // Runs only when the file exists on disk.
        if (file.exists()) b0_2.b(file, SAMPLE_RATE, frameCount, 16)
    }

    private companion object {
        const val SAMPLE_RATE = 44100
    }
}
