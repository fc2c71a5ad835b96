// Stand-in for the engine SDK's choice of video decoder for an output.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri

interface VideoDecoderFactory {
    fun createDecoder(context: Context, sourceUri: Uri, output: SurfaceRenderer, formatListener: DecodingPlayer.Listener): DecodingPlayer
}

typealias y_2 = VideoDecoderFactory
