/*
 * Defines the decoder contract: start it, then submit requests; each Request carries DecodeParams
 * plus either one texture id or an array of textures with a ByteBuffer.
 */
package app.video.player

import com.fenriro.sdk.ve.media.DecodeParams
import java.nio.ByteBuffer

interface Decoder {

    fun start()

    fun submit(request: Request?)

    /**
     * Sealed, so code handling a Request can match on exactly these two kinds.
     */
    sealed class Request(
            val params: DecodeParams
    ) {
        class TextureRequest(
                val tex: Int,
                params: DecodeParams
        ) : Request(params)

        class BufferRequest(
                val textures: IntArray,
                val data: ByteBuffer,
                params: DecodeParams
        ) : Request(params)
    }
}
