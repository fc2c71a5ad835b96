/*
 * Holds raw 16-bit samples together with their rate and channel count. It turns a played time
 * range into averaged absolute amplitudes and can pass through a Parcel. Parcel writing and
 * reading must use the same field order.
 */
package app.effects.media

import android.os.Parcel
import android.os.Parcelable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SoundRawData(
    private val sampleRate: Int,
    private val channel: Int,
    val samples: List<Short>,
) : Parcelable {

    // Averages the absolute amplitudes of the played range into about numberOfBlocks values
    suspend fun getResampleData(
        numberOfBlocks: Float,
        playDurationMs: Long,
        totalDurationMs: Long,
        startOffsetMs: Long,
    ): List<Float> = withContext(Dispatchers.Default) {
        // The longer of the two durations is taken as the span the samples cover, so the end of
        // the play range maps to the last index or earlier.
        val realTotalDuration = max(playDurationMs, totalDurationMs)

        // Millisecond offsets map to sample indices in proportion and are clamped to the last
        // index. With 1000 samples, a 10000 ms total, a 1000 ms offset and a 2000 ms play
        // duration, the start is 100 and the end is 300.
        val startMultiplier =
            min((samples.size.toDouble() * startOffsetMs / realTotalDuration.toDouble()).toInt(), samples.lastIndex)

        val endMultiplier = min(
            (samples.size.toDouble() * (startOffsetMs + playDurationMs) / realTotalDuration.toDouble()).toInt(),
            samples.lastIndex
        )
        // With no samples, both indices clamp to -1 and meet here, so no sample is read.
        if (startMultiplier == endMultiplier) {
            return@withContext emptyList()
        }

        val averages = mutableListOf<Float>()

        // Continuing the example with numberOfBlocks 50, this gives 200 / 50 = 4 samples per
        // block.
        val blockSize = ((endMultiplier - startMultiplier) / numberOfBlocks).toInt()

        var index = startMultiplier
        var sum = 0
        var count = 0
        // The end index is inclusive, so the example reads indices 100 to 300. That is 201
        // samples, making 50 full blocks plus one leftover sample.
        while (index <= endMultiplier) {
            sum += abs(samples[index].toInt())
            count++
            if (count == blockSize) {
                averages.add(sum / count.toFloat())
                sum = 0
                count = 0
            }
            index++
        }
        // A partial trailing block is still averaged, which gives 51 values in the example.
        if (count != 0) {
            averages.add(sum / count.toFloat())
        }

        return@withContext averages
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoundRawData) return false

        if (sampleRate != other.sampleRate) return false
        if (channel != other.channel) return false
        if (samples != other.samples) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sampleRate
        result = 31 * result + channel
        // Hashes the sample values as a short array, which agrees with equals, since equals
        // compares the lists element by element.
        result = 31 * result + Arrays.hashCode(samples.toShortArray())
        return result
    }

    override fun toString(): String {
        return "Sample rate: $sampleRate, Number of channels: $channel Data size: ${samples.size}"
    }

    override fun describeContents(): Int = 0

    /**
     * Each Short is widened to an Int. createFromParcel must read the sample rate, channel, count
     * and then the samples, in that order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(sampleRate)
        parcel.writeInt(channel)
        parcel.writeInt(samples.size)
        for (sample in samples) {
            parcel.writeInt(sample.toInt())
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SoundRawData> =
            object : Parcelable.Creator<SoundRawData> {
                override fun createFromParcel(parcel: Parcel): SoundRawData {
                    val sampleRate = parcel.readInt()
                    val channel = parcel.readInt()
                    val samplesSize = parcel.readInt()
                    val samples = ArrayList<Short>(samplesSize)
                    for (i in 0 until samplesSize) {
                        // Narrowing back to Short restores the value that was written.
                        samples.add(parcel.readInt().toShort())
                    }
                    return SoundRawData(sampleRate, channel, samples)
                }

                override fun newArray(size: Int): Array<SoundRawData?> = arrayOfNulls(size)
            }
    }
}
