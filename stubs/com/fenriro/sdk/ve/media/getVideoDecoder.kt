// Stand-in for the engine SDK's hardware video decoder: MediaExtractor and MediaCodec decode the
// first video track into the output's surface, one frame at a time under the output's lock.
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

fun getVideoDecoder(context: Context, sourceUri: Uri, output: h_2, formatListener: DecodingPlayer.Listener): DecodingPlayer =
    SurfaceVideoDecoder(context, sourceUri, output, formatListener)

private class SurfaceVideoDecoder(
    context: Context,
    sourceUri: Uri,
    private val output: h_2,
    private val listener: DecodingPlayer.Listener
) : CodecPlayer(), DecodingPlayer {
    private val extractor = MediaExtractor().apply { setDataSource(context, sourceUri, null) }
    private val track = (0 until extractor.trackCount).first {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
    }
    private val format = extractor.getTrackFormat(track)
    override fun setVolume(newVolume: Int) = Unit

    override fun decode(): Player.PlaybackState {
        val codec = codec ?: start()
        val info = MediaCodec.BufferInfo()
        output.lock.a()
        try {
            while (!paused) {
                if (seekUs >= 0) {
                    extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    codec.flush()
                    inputDone = false
                    listener.onSeekPerformed(seekUs)
                    seekUs = -1
                }
                if (!inputDone) inputDone = codec.queueNextSample(extractor)
                val index = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onFormat(codec.outputFormat)
                } else if (index >= 0) {
                    val render = info.size > 0
                    if (render) {
                        output.lock.lock()
                        output.presentationTimeUs = info.presentationTimeUs
                    }
                    codec.releaseOutputBuffer(index, render)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return Player.PlaybackState.FINISHED
                }
            }
            return Player.PlaybackState.PAUSED
        } finally {
            output.lock.b()
        }
    }

    private fun start(): MediaCodec {
        extractor.selectTrack(track)
        val duration = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        listener.onRangeChanged(LongRange(0, duration), 0)
        onFormat(format)
        return MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).also {
            it.configure(format, output.surface, null, 0)
            it.start()
            codec = it
        }
    }

    private fun onFormat(format: MediaFormat) {
        val drawParams = listener.formatDrawParams
        val colorFormat = if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) format.getInteger(MediaFormat.KEY_COLOR_FORMAT) else 0
        val params = DecodeParams(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), 8, colorFormat, drawParams.drawParams, drawParams.drawSize)
        if (format.containsKey(MediaFormat.KEY_ROTATION)) params.setRotation(format.getInteger(MediaFormat.KEY_ROTATION))
        listener.onDecodeParamsChanged(params)
    }

    override fun clear() {
        codec?.run { stop(); release() }
        codec = null
        extractor.release()
    }
}
