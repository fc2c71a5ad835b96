/*
 * Classifies a Uri as a valid, unsupported or broken video. It opens the Uri with
 * FFmpegMediaExtractor in video mode, reads mime and size from the track format, and asks
 * ExoPlayer's MediaCodecUtil for a decoder supporting that size. Results are memoised at two
 * levels: per Uri, and per (mime, size) pair, so different files with the same format skip the
 * decoder query. Both caches are plain LinkedHashMaps with no eviction or locking, and they grow
 * with every distinct Uri and format validated.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Size
import app.effects2.MediaType
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import app.draft2.FileValidationResult
import app.draft2.FileValidator
import java.io.IOException

class MediaGalleryValidator(private val context: Context) : FileValidator {

    private val infoCache = LinkedHashMap<VideoInfo, FileValidationResult>()
    private val uriCache = LinkedHashMap<Uri, FileValidationResult>()

    private fun readVideoInfo(extractor: FFmpegMediaExtractor): VideoInfo? {
        val trackFormat = extractor.trackFormat
        // A missing mime returns null and is reported as an unsupported format. Missing or
        // mistyped width or height surface as exceptions from MediaFormat.
        val mime = trackFormat.getString(MediaFormat.KEY_MIME) ?: return null
        val width = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
        return VideoInfo(mime, Size(width, height))
    }

    private fun validate2(uri: Uri): FileValidationResult {
        // true selects the video track.
        val extractor = FFmpegMediaExtractor.create(context, uri, true)
        return try {
            if (extractor == null) {
                // Turning a failed open into IOException routes it to BROKEN_FILE, and the safe
                // call in finally then skips release.
                throw IOException("Failed to instantiate extractor")
            }
            val info = readVideoInfo(extractor)
            return if (info != null && MediaType.fromMimeType(info.mimeType) == MediaType.VIDEO) {
                // The first file seen with a given mime and size decides the result for every
                // later file with the same pair.
                infoCache.getOrPut(info) {
                    // Requests a decoder that is neither secure nor tunneling.
                    val decoderInfo = MediaCodecUtil.getDecoderInfo(info.mimeType, false, false)
                    if (decoderInfo != null && decoderInfo.isVideoSizeAndRateSupportedV21(info.size.width, info.size.height, -1.0)) {
                        FileValidationResult.VALID_FILE
                    } else {
                        Log.w(TAG, "Media = $uri is not supported: no decoder")
                        FileValidationResult.UNSUPPORTED_FORMAT
                    }
                }
            } else {
                Log.w(TAG, "Media = $uri is not supported: no info")
                FileValidationResult.UNSUPPORTED_FORMAT
            }
        } catch (ex: IOException) {
            Log.w(TAG, "Media = $uri is broken", ex)
            FileValidationResult.BROKEN_FILE
        } catch (ex: IllegalArgumentException) {
            Log.w(TAG, "Media = $uri is broken", ex)
            FileValidationResult.BROKEN_FILE
        } catch (ex: MediaCodecUtil.DecoderQueryException) {
            Log.w(TAG, "Media = $uri is not supported: DecoderQueryException", ex)
            FileValidationResult.UNSUPPORTED_FORMAT
        } catch (ex: ClassCastException) {
            Log.w(TAG, "Media = $uri is broken", ex)
            FileValidationResult.BROKEN_FILE
        } finally {
            // Runs on every path, including the returns inside try, so the native handle is always
            // freed once created.
            extractor?.release()
        }
    }

    override fun validate(uri: Uri): FileValidationResult {
        val start = SystemClock.elapsedRealtime()
        // Uri.EMPTY is rejected without being cached or opened.
        val result = if (uri == Uri.EMPTY) {
            FileValidationResult.UNSUPPORTED_FORMAT
        } else {
            // Results are cached per Uri, so a Uri whose content changes keeps its first result.
            uriCache.getOrPut(uri) {
                validate2(uri)
            }
        }
        Log.d(TAG, "Validate video = $uri, result = $result, time = ${SystemClock.elapsedRealtime() - start}")
        return result
    }

    private companion object {
        const val TAG = "MediaGalleryValidator"
    }

    /**
     * Being a data class gives value equality on mime and size, which is what lets it serve as the
     * infoCache key.
     */
    private data class VideoInfo(val mimeType: String, val size: Size)

}
