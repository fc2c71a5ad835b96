/*
 * Repeats an audio file's data a possibly fractional number of times and returns dest. Data comes
 * from b_2.b, is copied into one larger array, and the array goes to b0_2.b with dest and two
 * values taken from the loaded data.
 */
package app.editor3

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.ve.media.b0_2
import com.fenriro.sdk.ve.media.b_2
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt

internal class ContextAudioLooper(private val context: Context) : FileLooper {
    override fun loop(source: File, dest: File, loopCount: Double): File? {
        // A count of one or less returns the source file itself, and dest is left untouched.
        if (loopCount <= 1) return source

        val audioData =
            b_2.b(
                context,
                Uri.fromFile(source),
                b_2.b_3.AS_IS
            )
                ?: return null
        val audio: ByteBuffer = audioData.byteBuffer
        val dataBufferSizeInBytes = audio.limit()
        val originalData = ByteArray(dataBufferSizeInBytes)
        audio.get(originalData)
        // Rounded target length: 100 source bytes with loopCount 2.5 gives 250.
        val newDataSize = (dataBufferSizeInBytes * loopCount).roundToInt()
        val loopedData = ByteArray(newDataSize)
        var offset = 0
        var lengthToCopy = dataBufferSizeInBytes
        do {
            originalData.copyInto(
                destination = loopedData,
                destinationOffset = offset,
                startIndex = 0,
                endIndex = lengthToCopy
            )
            offset += lengthToCopy
            // Full copies continue until less than one source length remains, and then only the
            // tail is copied. For 100 and 250, this copies 100 at offset 0, 100 at 100, then 50 at
            // 200, and stops at 250.
            lengthToCopy = (newDataSize - offset)
                .takeIf { it < dataBufferSizeInBytes }
                ?.run { newDataSize % dataBufferSizeInBytes }
                ?: dataBufferSizeInBytes
        } while (offset < newDataSize)
        b0_2.b(
            dest,
            loopedData,
            audioData.b(),
            audioData.c()
        )
        return dest
    }
}
