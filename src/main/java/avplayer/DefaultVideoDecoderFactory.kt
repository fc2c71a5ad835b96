/*
 * Picks a decoder by the kind of SurfaceRenderer: Effect2 outputs use getVideoDecoder, and
 * FFmpegOutput outputs get an FFmpegVideoDecoder built from the output's decodeParams.
 */
package avplayer

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.ve.media.DecodingPlayer
import com.fenriro.sdk.ve.media.Effect2
import com.fenriro.sdk.ve.media.FFmpegOutput
import com.fenriro.sdk.ve.media.FFmpegVideoDecoder
import com.fenriro.sdk.ve.media.SurfaceRenderer
import com.fenriro.sdk.ve.media.VideoDecoderFactory
import com.fenriro.sdk.ve.media.getVideoDecoder

object DefaultVideoDecoderFactory : VideoDecoderFactory {
    /**
     * The when is an expression with no else, so a new SurfaceRenderer subtype needs a branch here
     * before this compiles.
     */
    override fun createDecoder(
        context: Context,
        sourceUri: Uri,
        output: SurfaceRenderer,
        formatListener: DecodingPlayer.Listener
    ): DecodingPlayer = when (output) {
        is Effect2 -> getVideoDecoder(context, sourceUri, output, formatListener)
        is FFmpegOutput -> FFmpegVideoDecoder(
            context,
            sourceUri,
            1,
            output.decodeParams,
            formatListener
        )
    }
}
