/*
 * Closed set of events a decoder can report: a byte buffer, a texture frame, a completed seek, a
 * stop or an error. Because the class is sealed, a when over it can be exhaustive without an else
 * branch. The first two events define equals and hashCode by hand over all their fields.
 */
package app.video.export

import android.graphics.SurfaceTexture
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.h_2
import java.nio.ByteBuffer

internal sealed class DecoderEvent {
    data class BufferEvent(
        val decodeParams: DecodeParams,
        val dataIndex: Int,
        val data: ByteBuffer,
        val presentationTimeUs: Long,
        private val flags: Int
    ) : DecoderEvent() {

        /**
         * data is compared with ByteBuffer.equals, which compares the remaining bytes rather than
         * identity. Two events holding different buffers with the same content are therefore
         * equal, and moving a buffer's position changes equality.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BufferEvent) return false

            if (decodeParams != other.decodeParams) return false
            if (dataIndex != other.dataIndex) return false
            if (data != other.data) return false
            if (presentationTimeUs != other.presentationTimeUs) return false
            if (flags != other.flags) return false

            return true
        }

        /**
         * flags is private but still takes part in both equality and the hash, so events that
         * differ only in flags are unequal.
         */
        override fun hashCode(): Int {
            var result = decodeParams.hashCode()
            result = 31 * result + dataIndex
            result = 31 * result + data.hashCode()
            result = 31 * result + presentationTimeUs.hashCode()
            result = 31 * result + flags
            return result
        }
    }

    /**
     * Pairs a texture name and SurfaceTexture with its lock, presentation time and decode
     * parameters; all five fields decide equality.
     */
    data class TextureEvent(
        val texName: Int,
        val surface: SurfaceTexture,
        val lock: h_2.a_2,
        val presentationTimeUs: Long,
        val decodeParams: DecodeParams
    ) : DecoderEvent() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TextureEvent) return false

            if (texName != other.texName) return false
            if (surface != other.surface) return false
            if (lock != other.lock) return false
            if (presentationTimeUs != other.presentationTimeUs) return false
            if (decodeParams != other.decodeParams) return false

            return true
        }

        override fun hashCode(): Int {
            var result = texName
            result = 31 * result + surface.hashCode()
            result = 31 * result + lock.hashCode()
            result = 31 * result + presentationTimeUs.hashCode()
            result = 31 * result + decodeParams.hashCode()
            return result
        }
    }

    /**
     * StopEvent is a singleton carrying no data, while ErrorEvent wraps the exception that was
     * raised.
     */
    data class SeekPerformedEvent(val seekTimeUs: Long) : DecoderEvent()

    object StopEvent : DecoderEvent()

    data class ErrorEvent(val exception: Exception) : DecoderEvent()
}
