/*
 * Reads audio files for MediaSizeProvider. getFileSize returns the value from getDurationUs, and 0
 * when reading the file fails. resolveSize does its work off the main thread and returns the
 * sample rate, channel count and sample data as a SoundRawData, or null when nothing can be read.
 */
package app.music

import android.content.Context
import android.net.Uri
import android.util.Log
import app.effects.media.MediaSizeProvider
import app.effects.media.SoundRawData
import app.media.MediaDurationProvider
import com.fenriro.sdk.ve.media.AudioData
import com.fenriro.sdk.ve.media.b_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * The class gives support of the interface [MediaSizeProvider].
 * */
class MusicDataExtractorImpl(
    private val context: Context,
    private val audioDurationExtractor: MediaDurationProvider
): MediaSizeProvider {
    override fun getFileSize(uri: Uri): Long =
        try {
            // A failure with IllegalArgumentException or IOException falls back to 0 below; any
            // other exception still reaches the caller.
            audioDurationExtractor.getDurationUs(context, uri, null)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
            0
        } catch (e: IOException) {
            Log.w(TAG, "DurationExtractor exception: ${e.message}")
            0
        }


    override suspend fun resolveSize(uri: Uri, reduce: Boolean): SoundRawData? {
        // The decoding runs on Dispatchers.Default, so the caller's thread is not blocked while
        // samples are read.
        return withContext(Dispatchers.Default) {
            return@withContext try {
                // The reduce flag only picks which overload of b_2.b is called; with true, the
                // REDUCED variant is passed.
                val audioData: AudioData? = if (reduce) {
                    b_2.b(
                        context,
                        uri,
                        b_2.b_3.REDUCED
                    )
                } else {
                    b_2.b(
                        context,
                        uri
                    )
                }
                // A null result is passed on as null rather than as an empty SoundRawData.
                if (audioData == null) {
                    null
                } else {
                    val sampleRate = audioData.c()
                    val channels = audioData.b()
                    val shorts = audioData.d()
                    // The samples are copied into a List before they are wrapped with the sample
                    // rate and channel count.
                    val data = shorts.toList()
                    SoundRawData(sampleRate, channels, data)
                }
            } catch (e: IOException) {
                // Only IOException becomes null; other exceptions from decoding propagate out of
                // the coroutine.
                Log.w(TAG, "Exception on extracting sound raw data: ${e.message}")
                null
            }
        }
    }

    companion object {
        private const val TAG = "MusicDataExtractorImpl"
    }
}
