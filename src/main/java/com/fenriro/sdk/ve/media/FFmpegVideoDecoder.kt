/*
 * Runs ffmpeg video decoding through a native handle and forwards its callbacks to two listeners.
 * Native code reports stream metadata through onMetaReceived. That call either marks the stream
 * unsupported and interrupts decoding, or builds DecodeParams and passes them to formatListener
 * together with the decoded range. Each later frame goes to frameListener with those params. play
 * runs nativeDecode and maps the outcome to FINISHED or FAILED, while pause, seekTo, clear and
 * setVolume forward to native calls on the same handle.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep
import java.nio.ByteBuffer

/**
 * Video decoder based on FFMPEG library
 */

class FFmpegVideoDecoder(
	context: Context,
	sourceUri: Uri,
	queueLimit: Int = 6,
	private val frameListener: FrameSource.FrameListener,
	private val formatListener: DecodingPlayer.Listener
): DecodingPlayer {

	companion object {
		init {
			System.loadLibrary("native-ve-sdk")
		}
	}

	private val nativeHandle: Long
	private var unsupportedFormat = false
	/**
	 * Set only by onMetaReceived, so a frame delivered before metadata would throw
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var decodeParams: DecodeParams

	private val callback: DecodeCallback = object : DecodeCallback {
		override fun onFrameDecoded(trackIndex: Int, buffer: ByteBuffer, timestamp: Long) {
			// Drops frames once the format has been rejected, which also avoids reading
			// decodeParams that were never set.
			if (unsupportedFormat) return
			frameListener.onFrame(decodeParams, trackIndex, buffer, timestamp, 0)
		}

		override fun onMetaReceived(width: Int, height: Int, colorFormat: Int, depth: Int, rangeIndex: Int, startUs: Long, endUs: Long) {
			Log.d("FFmpegMovieDecoder", "Receive meta")
			// A color format of -1 is the native marker for a pixel format this decoder cannot
			// handle.
			if (colorFormat == -1) {
				Log.w("FFmpegMovieDecoder", "Unsupported color format!")
				unsupportedFormat = true
				// Interrupts native decoding, and the flag makes play report FAILED.
				pause()
			} else {
				// The range reaches formatListener before the new params are built, and the draw
				// params are read fresh on every metadata event.
				formatListener.onRangeChanged(LongRange(startUs, endUs), rangeIndex)
				val formatDrawParams = formatListener.formatDrawParams
				decodeParams = DecodeParams(width, height, depth, colorFormat, formatDrawParams.drawParams, formatDrawParams.drawSize)
				formatListener.onDecodeParamsChanged(decodeParams)
			}
		}

		override fun onSeekPerformed(realTimeNs: Long) {
			formatListener.onSeekPerformed(realTimeNs)
		}
	}

	init {
		val path = FFmpegHelper.getSafPathForRead(context, sourceUri).orEmpty()
		// queueLimit, 6 by default, becomes the native queue capacity.
		nativeHandle = nativeInit(path, queueLimit, callback)
	}

	override fun play(): Player.PlaybackState {
		// Skips nativeDecode when the handle is -1. The flag is checked after nativeDecode, so a
		// rejection raised by a callback during decoding still yields FAILED.
		return if (nativeHandle != -1L && nativeDecode(nativeHandle) && unsupportedFormat.not()) {
			Player.PlaybackState.FINISHED
		} else {
			Player.PlaybackState.FAILED
		}
	}

	override fun seekTo(timeUs: Long) {
		nativeSeekTo(nativeHandle, timeUs)
	}

	override fun pause() {
		nativeInterrupt(nativeHandle)
	}

	override fun setVolume(index: Int) {
		nativeReleaseBuffer(nativeHandle, index)
	}

	override fun clear() {
		nativeClear(nativeHandle)
	}

	private external fun nativeInit(path: String, capacity: Int, callback: DecodeCallback?): Long

	private external fun nativeReleaseBuffer(h: Long, index: Int)

	private external fun nativeSeekTo(h: Long, timeMs: Long)

	private external fun nativeClear(h: Long)

	private external fun nativeInterrupt(h: Long)

	private external fun nativeDecode(h: Long): Boolean

	@Keep
	internal interface DecodeCallback {
		fun onFrameDecoded(trackIndex: Int, buffer: ByteBuffer, realTimeNs: Long)
		fun onSeekPerformed(realTimeNs: Long)
		fun onMetaReceived(width: Int, height: Int, colorFormat: Int, depth: Int, rangeIndex: Int, startUs: Long, endUs: Long)
	}

}
