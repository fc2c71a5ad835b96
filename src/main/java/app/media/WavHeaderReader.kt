/*
 * Reads the format fields of a RIFF/WAVE file. It checks the 12-byte file header, then walks the
 * chunks until it reaches the fmt chunk and decodes that chunk's first 16 bytes. A read error, a
 * bad signature or a data chunk met before fmt gives null.
 */
package app.media

import java.io.File
import java.io.IOException
import java.io.InputStream

object WavHeaderReader {
    fun readFromPath(path: String) = runCatching {
        File(path).inputStream().use(::parseWavHeader)
    }.getOrNull()

    @Throws(IOException::class)
    private fun parseWavHeader(stream: InputStream): WavHeader? {
        val buffer = ByteArray(4096)
        // A short read counts as not WAV, since the header must arrive whole.
        val count = stream.read(buffer, 0, 3 * 4)
        if (count != 3 * 4 || readInt32LE(buffer, 0) != 0x46464952) { // "RIFF"
            return null
        }
        if (readInt32LE(buffer, 8) != 0x45564157) { // "WAVE"
            return null
        }
        while (stream.read(buffer, 0, 8) == 8) {
            val id = readInt32LE(buffer, 0)
            when (id) {
                0x61746164 -> // "data"
                    return null

                0x20746d66 -> { // "fmt "
                    // Of these 16 bytes, offsets 8 to 13 (byte rate and block align) are skipped,
                    // and bits per sample sits at offset 14.
                    val readCount = stream.read(buffer, 0, 16)
                    if (readCount != 16) {
                        return null
                    }
                    return WavHeader(
                        readInt16LE(buffer, 0),
                        readInt16LE(buffer, 2),
                        readInt32LE(buffer, 4),
                        readInt16LE(buffer, 14)
                    )
                }
            }
            // Chunk bodies are padded to an even length, so a 7-byte body skips 8 bytes.
            var skip = readInt32LE(buffer, 4)
            if (skip % 2 == 1) { // is odd
                ++skip
            }
            stream.skip(skip.toLong())
        }
        return null
    }

    /**
     * Reads little-endian, so the bytes 01 02 03 04 become 0x04030201.
     */
    private fun readInt32LE(b: ByteArray, offset: Int) =
        ((b[offset + 3].toInt() and 0xFF) shl 24) + ((b[offset + 2].toInt() and 0xFF) shl 16) +
            ((b[offset + 1].toInt() and 0xFF) shl 8) + (b[offset].toInt() and 0xFF)

    private fun readInt16LE(b: ByteArray, offset: Int) =
        (((b[offset + 1].toInt() and 0xFF) shl 8) + (b[offset].toInt() and 0xFF)).toShort()
}
