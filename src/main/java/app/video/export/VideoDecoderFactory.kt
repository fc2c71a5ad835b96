/*
 * Implements createDecoder from y_2 by choosing a DecodingPlayer implementation from the runtime
 * type of the g_2 output and logging the choice. The when has no else branch, so it compiles only
 * because h_2 and f_2 cover every subtype of g_2.
 */
package app.video.export

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.ve.media.DecodingPlayer
import com.fenriro.sdk.ve.media.FFmpegVideoDecoder
import com.fenriro.sdk.ve.media.f_2
import com.fenriro.sdk.ve.media.g_2
import com.fenriro.sdk.ve.media.h_2
import com.fenriro.sdk.ve.media.getVideoDecoder
import com.fenriro.sdk.ve.media.y_2

internal object VideoDecoderFactory : y_2 {
    override fun createDecoder(
        context: Context,
        sourceUri: Uri,
        output: g_2,
        formatListener: DecodingPlayer.Listener
    ): DecodingPlayer {
        // An h_2 output goes to getVideoDecoder, an f_2 output to FFmpegVideoDecoder with 0 as its third
        // argument.
        val decoder = when (output) {
            is h_2 -> getVideoDecoder(context, sourceUri, output, formatListener)
            is f_2 -> {
                FFmpegVideoDecoder(context, sourceUri, 0, output.a(), formatListener)
            }
        }
        // Logs the decoder's fully qualified class name and the output's simple name at debug
        // level.
        Log.d(TAG, "Select ${decoder::class.java.name} decoder with ${output::class.simpleName} output")
        return decoder
    }
    private const val TAG = "VideoDecoderFactory"
}
